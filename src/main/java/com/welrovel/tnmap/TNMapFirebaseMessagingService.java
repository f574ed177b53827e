/*
 * Keeps the device's Firebase Cloud Messaging topic subscriptions in line with a preference, and
 * rebroadcasts incoming notification messages. updateTopicSubscriptions compares the wanted topic
 * set with the set stored on its last run, subscribes to and unsubscribes from the difference, and
 * then stores the wanted set. onMessageReceived turns a notification's title and body into a
 * TNMAP_MESSAGE broadcast.
 */
package com.welrovel.tnmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Set;

public class TNMapFirebaseMessagingService extends FirebaseMessagingService
{
    static public void updateTopicSubscriptions(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        Set<String> desiredTopics =
                pref.getStringSet("pref_item_push", null);
        Set<String> currentTopics =
                pref.getStringSet("pref_item_push_curr", null);

        String defaultTopic = context.getString(R.string.push_default_id);
        // With no preference yet, or with the default topic among the choices, the set is reduced
        // to the default topic alone. Example: {default, a} becomes {default}, so a is
        // unsubscribed if it was current.
        if (desiredTopics == null || desiredTopics.contains(defaultTopic))
        {
            desiredTopics = new HashSet<String>();
            desiredTopics.add(defaultTopic);
        }

        // Register for new topics.
        for (String s : desiredTopics)
        {
            if (currentTopics == null || !currentTopics.contains(s))
            {
                FirebaseMessaging.getInstance().subscribeToTopic(s);
                Log.v("FirebaseMessagingSvc", "Registering for push topic " + s);
            }
        }

        if (currentTopics == null)
        {
            // Nothing recorded yet: also subscribe to the topic for all notifications.
            String all = context.getString(R.string.push_all_id);
            // This topic is never stored in pref_item_push_curr, so later runs never unsubscribe
            // from it.
            FirebaseMessaging.getInstance().subscribeToTopic(all);
            Log.v("FirebaseMessagingSvc", "Registering for push topic " + all);
        }
        else
        {
            // Unsubscribe from topics no longer of interest.
            for (String s : currentTopics)
            {
                if (!desiredTopics.contains(s))
                {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(s);
                    Log.v("FirebaseMessagingSvc", "Unregistering from push topic " + s);
                }
            }
        }

        // Remember the topics now subscribed to.
        SharedPreferences.Editor ed = pref.edit();
        ed.putStringSet("pref_item_push_curr", desiredTopics);
        // commit writes synchronously on the calling thread before this method returns.
        ed.commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.d("FirebaseMessagingSvc", "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0)
        {
            Log.d("FirebaseMessagingSvc", "Message data payload: " + message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null)
        {
            Log.d("FirebaseMessagingSvc", "Message Notification Body: " + message.getNotification().getBody());

            // Only notification payloads are forwarded; data-only messages are just logged.
            // Receivers get the title and body under msgTitle and msgBody, inside a Bundle stored
            // as the msg extra.
            Bundle msg = new Bundle();
            msg.putString("msgTitle", message.getNotification().getTitle());
            msg.putString("msgBody", message.getNotification().getBody());
            Intent pushMsg = new Intent();
            pushMsg.setAction("TNMAP_MESSAGE");
            pushMsg.putExtra("msg", msg);
            sendBroadcast(pushMsg);
        }
    }
}
