/*
 * Lays out quick-reply buttons as horizontal rows inside the buttons_row_layout container of this
 * scroll view. populate derives a row count from the element count and buttons per row, capped at
 * three. It then creates a button for each element in list order, binds the element to it and adds
 * it to the current row. Every button receives the same listener, whose callbacks do nothing and
 * which reports a maximum count of zero.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies;

import ac.QuickRepliesData;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import i9.R;

import p9.ButtonActionHandler;

import q9.QuickReplyHandler;

import s9.QuickReplyButton;
import s9.QuickReplyCallbacks;

import d9.ChatLogger;

import yb.QuickReplyElement;

import zb.ButtonElement;

public class QuickRepliesControl extends ScrollView {

    private QuickReplyCallbacks.Listener listener = new QuickReplyCallbacks.Listener(){

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public int getMaxCount() {
            return 0;
        }

        @Override
        public void onEnabledChanged(boolean isEnabled) {

        }

        @Override
        public void onPositionChanged(int position) {

        }
    };


    public QuickRepliesControl(Context context) {
        super(context);
        init();
    }

    public QuickRepliesControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    public void populate(final QuickRepliesData quickRepliesData,
                         final int leftMargin,
                         final String previewUrl,
                         final ButtonActionHandler buttonActionHandler,
                         final QuickReplyHandler quickReplyHandler) {

        // Gives accessibility services a label for the whole quick-replies section.
        setContentDescription(getContext().getResources().getString(R.string.lpmessaging_ui_quick_replies_section));

        //calculate the number of rows - max 3
        int numberOfRows = (int) Math.ceil((double) quickRepliesData.getElements().size() / quickRepliesData.getButtonsPerRow());
        int buttonMarginRes = (int) getResources().getDimension(R.dimen.lpui_quick_reply_button_vertical_margin);
        // Example: 7 elements at 3 per row gives ceil(7/3) = 3 rows, and 10 elements gives
        // ceil(10/3) = 4, which is cut to 3.
        numberOfRows = Math.min(numberOfRows, 3);
        ChatLogger.debug("QuickRepliesControl", "QuickReplies", "numberOfRows = " + numberOfRows);
        // The caller's left margin becomes padding on the container, so every row is shifted by
        // the same amount.
        LinearLayout quickReplyLayout = findViewById(R.id.buttons_row_layout);
        quickReplyLayout.setPadding(leftMargin, 0, 0, 0);

        // elementsAdded indexes into the element list across all rows, and btnIndex is the 1-based
        // position handed to each button.
        int elementsAdded = 0;
        int btnIndex = 1;
        for (int i = 0; i < numberOfRows; i++) {

            LinearLayout rowLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams layouParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layouParams.setMargins(0, 0, 0, buttonMarginRes);
            rowLayout.setLayoutParams(layouParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            //calculate how many buttons to add to this row
            int buttons = ((i == numberOfRows - 1) ? quickRepliesData.getElements().size() : quickRepliesData.getButtonsPerRow());

            ChatLogger.debug("QuickRepliesControl", "QuickReplies", "Adding buttons to row " + (i + 1));
            // The last allowed row asks for the full element count rather than the remainder, and
            // the early return below stops it once every element is placed. Example: 10 elements
            // at 3 per row gives rows of 3, 3, then the remaining 4.
            for (int j = 0; j < buttons; j++) {

                QuickReplyButton quickReplyButton = new QuickReplyButton(
                        getContext(),
                        rowLayout,
                        previewUrl,
                        buttonActionHandler,
                        quickReplyHandler,
                        btnIndex,
                        quickRepliesData.getElements().size(),
                        listener
                );

                QuickReplyElement element = quickRepliesData.getElements().get(elementsAdded);
                element.bind(quickReplyButton);
                // The cast succeeds only for ButtonElement. Any other element type lands in the
                // catch, which logs a warning, and the button is still added below.
                try {
                    ChatLogger.debug("QuickRepliesControl", "QuickReplies", "Adding button: '" + ((ButtonElement) element).getText() + "'");
                } catch (Exception ex) {
                    ChatLogger.warn("QuickRepliesControl", "setQuickRepliesElement: element is not ButtonElement. Cannot log");
                }

                rowLayout.addView(quickReplyButton.getView());

                elementsAdded++;
                // The row must be attached here because the return skips the addView after the
                // inner loop.
                if (elementsAdded == quickRepliesData.getElements().size()) {
                    quickReplyLayout.addView(rowLayout);
                    return;
                }
                // Because of this, each button gets its position counting from 1 alongside the
                // total element count.
                btnIndex++;
            }
            quickReplyLayout.addView(rowLayout);
        }
    }
}
