package net.meltetro.core.imageedit.listener;

/**
 * Recording lifecycle callbacks; onFinish receives the recorded duration as a long.
 */
public interface OnRecordListener {
    /**
     * Called when recording starts
     */
    void onStart();

    /**
     * Called when recording is cancelled
     */
    void onCancel();

    /**
     * Called when recording is finished
     */
    void onFinish(long recordTime);

    /**
     * Called when the recording lasted less than a second
     */
    void onLessThanSecond();
}
