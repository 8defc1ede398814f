/*
 * Shows a Crouton notification with the "title" text on the top stage's activity for a set number
 * of seconds. A tap on it is routed to the "im" widget along with the message ID and type. Nothing
 * is shown unless both "title" and "message_id" are present. The MessageClicked listener holds the
 * ID, the type and a reference to the Crouton, so a tap can also cancel the notification.
 */
package com.tortarix.mobile.pages.processor;

import android.view.Gravity;
import android.view.View;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.widget.IMWidget;
import com.tortarix.mobile.widget.WidgetItem;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONObject;

public class ShowMessageProcessor extends ActionProcessor {

    public ShowMessageProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // "duration" is given in seconds, defaults to 3, and is converted to milliseconds for the
        // Crouton configuration; for example, 3 becomes 3000 and 5 becomes 5000.
        int duration = JSONReader.readInt(args, "duration", 3);
        duration *= 1000;

        String title = JSONReader.readString(args, "title", null);
        String messageID = JSONReader.readString(args, "message_id", null);
        // "jw_message_type" defaults to "message" when absent.
        String messageType = JSONReader.readString(args, "jw_message_type", "message");

        PackageHelper packageHelper = ApplicationStack.stack().topStage().getPackageHelper();

        if (title != null && messageID != null) {


            // The height comes from the package dimension resource "notification_height", looked
            // up through the top stage's PackageHelper.
            Style croutonStyle = new Style.Builder()
                    .setBackgroundColorValue(Style.holoBlueLight)
                    .setGravity(Gravity.CENTER)
                    .setHeightDimensionResId(packageHelper.dimen("notification_height"))
                    .build();

            Crouton crouton = Crouton.makeText(ApplicationStack.stack().topStage().getActivity(), title, croutonStyle);
            crouton.setConfiguration(new Configuration.Builder().setDuration(duration).build());

            MessageClicked clickListener = new MessageClicked(messageID, messageType);
            // The Crouton is handed to the listener after construction so the click handler can
            // cancel it.
            clickListener.setCrouton(crouton);
            crouton.setOnClickListener(clickListener);
            crouton.show();

        }

    }

    /**
     * Click handler for one notification. messageID and messageType are fixed at construction;
     * crouton is set afterwards and may stay null.
     */
    class MessageClicked implements View.OnClickListener {

        String messageID;
        String messageType;
        Crouton crouton;

        public Crouton getCrouton() {
            return crouton;
        }

        public void setCrouton(Crouton crouton) {
            this.crouton = crouton;
        }

        MessageClicked(String messageID, String messageType) {
            this.messageID = messageID;
            this.messageType = messageType;
            this.crouton = null;
        }

        @Override
        public void onClick(View view) {
            //change to message page;
            WidgetItem widgetItem = ApplicationStack.stack().getManager().getWidgetItemNamed("im");
            // When no widget named "im" is registered, the tap only cancels the notification.
            if (widgetItem != null) {
                IMWidget imWidget = (IMWidget)widgetItem;
                imWidget.onMessageClicked(messageID, messageType);
            }
            // Dismisses the notification after forwarding the tap; this is skipped when no Crouton
            // was attached.
            if (crouton != null) {
                crouton.cancel();
            }

        }
    }
}
