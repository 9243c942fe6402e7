/*
 * Turns Firebase data messages into RegisterService start intents. A payload with "vm_message" is
 * forwarded as a chat event carrying the sender and the text. Any other non-empty payload becomes
 * a generic push event. Messages without data are only logged.
 */
package eu.obdenex.talk;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		String sender;
		String text;
		Map<String,String> data=message.getData();

		if (data==null || data.isEmpty()) {
			vmlog("fcm receiver data empty");
			return;
		}

		if (data.containsKey("vm_message")) {
			// chat message
			text=data.get("vm_message");
			// sender is null when "vm_sender" is absent; it is passed on as it is.
			sender=data.get("vm_sender");
			Intent intent=new Intent(FcmMessagingService.this, RegisterService.class);
			intent.putExtra("chatevent",sender);
			intent.putExtra("callstr1",text);
			startService(intent);
		}
		else {
			// other kind of push message
			try {
				Intent intent=new Intent(FcmMessagingService.this, RegisterService.class);
				intent.putExtra("pushevent","push");
				startService(intent);
			} catch (Exception e) {
				vmlog(String.format("fcm receiver call %s",e.toString()));
			}
		}
	}

	private static void vmlog(String message) {
		VMLog.log(message);
	}
}
