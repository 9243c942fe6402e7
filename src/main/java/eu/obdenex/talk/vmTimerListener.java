/*
 * Callback a vmTimer calls once its delay ends, passing itself.
 */
package eu.obdenex.talk;

public interface vmTimerListener{
    void onTimeout(vmTimer timer);
}
