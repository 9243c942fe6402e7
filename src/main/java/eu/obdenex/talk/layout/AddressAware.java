/*
 * Declares one setter through which an implementing class is handed an AddressText widget.
 */
package eu.obdenex.talk.layout;

public interface AddressAware {
	abstract void setAddressWidget(AddressText dialpad);
}
