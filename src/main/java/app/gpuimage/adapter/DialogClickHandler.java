/*
 * Dialog click listener whose onClick does nothing for any button.
 */
package app.gpuimage.adapter;

import android.content.DialogInterface;

class DialogClickHandler implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
