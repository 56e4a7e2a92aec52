// Stand-in for AndroidPicker's option-picked callback (com.github.gzu-liyujiang.AndroidPicker is
// served only from JitPack, not from Maven Central): called with the chosen position and its item.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnOptionPickedListener {
    void onOptionPicked(int position, Object item);
}
