package eu.obdenex.talk.dialog;

import eu.obdenex.talk.message.SipMessage;

/**
 * CallListener is a listener for Call events.
 */

public interface CallListener 
{
  /**
   * INVITE timeout.
   * @param callop the in/out call operation
   */
  void onCallTimeout(Call callop);

  /** 
   * Callee rejected the call.
   * 
   * @param callop callop
   */
  void onCallRefused(Call callop, int errcode, String errdsc, SipMessage message);
  
  /** 
   * INVITE confirmed with ACK 
   * @param callop callop
   */  
  void onCallConfirmed(Call callop, SipMessage ack);
  
  /** 
   * INVITE not confirmed 
   * @param callop callop
   */
  void onCallConfirmTout(Call callop);
  
  /** 
   * Receiving an OK in answer to an INVITE.
   * @param callop callop
   */
  void onCallAccepted(Call callop, SipMessage ok);

  /**
   * Receiving a CANCEL request.
   * @param callop callop
   */
  void onCallCanceling(Call callop, SipMessage cancel);
  
  /**
   * Event fired on receiving a BYE request.
   * @param callop callop
   */
  void onCallClosing(Call callop, SipMessage bye);
  
  /**
   * Event fired on receiving a REINVITE.
   * This indicates that you have to change the parameters of the
   * current call.
   * @param callop callop
   */
  void onCallModifying(Call callop, SipMessage reinvite);
  
  /** ringing message received (180) */  
  void onCallRinging(Call callop, SipMessage ringing);
  
  /** session progress message received (183) */  
  void onCallProgress(Call callop, SipMessage progress);
  
  /**
   * HOLD timeout.
   * @param callop the in/out call operation
   */
  void onHoldTimeout(Call callop);

  /** 
   * after an hold came a failure response
   * @param callop callop
   */
  void onHoldRefused(Call callop, String errdsc, SipMessage message);
}
