/*
 * Callback that receives the pressed dialpad key type together with its Button.
 */
package org.belrito.mobilelinkcore.ui;

import android.widget.Button;

public interface DialpadController {
    void onBtnPressed(DialpadBtnType type, Button btn);
}
