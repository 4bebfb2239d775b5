// Stand-in for the support library's AlertDialog (com.android.support:appcompat-v7), which no
// registry here serves: the framework's AlertDialog, built by a Builder with the calls the app makes.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, message;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private static final int[] WHICH = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
        private boolean cancelable = true;
        private View view;
        private int viewLayout;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(0, text, listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(1, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(2, text, listener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setView(int layoutResId) {
            viewLayout = layoutResId;
            view = null;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            viewLayout = 0;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            itemsListener = listener;
            return this;
        }

        public AlertDialog show() {
            final AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            for (int i = 0; i < 3; i++)
                if (buttonTexts[i] != null) dialog.setButton(WHICH[i], buttonTexts[i], buttonListeners[i]);
            dialog.setCancelable(cancelable);
            // Only one of the layout, the view and the item list reaches the dialog, picked in
            // that order, so items are dropped once a view or layout is set, unlike the support
            // library, which can show a custom view below an item list.
            if (viewLayout != 0) dialog.setView(LayoutInflater.from(context).inflate(viewLayout, null));
            else if (view != null) dialog.setView(view);
            else if (items != null) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (itemsListener != null) itemsListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
                dialog.setView(list);
            }
            dialog.show();
            // The support library's dialog layout gives its title view the id alertTitle of the app's package.
            View titleView = dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
            int titleId = context.getResources().getIdentifier("alertTitle", "id", context.getPackageName());
            if (titleView != null && titleId != 0) titleView.setId(titleId);
            return dialog;
        }
    }
}
