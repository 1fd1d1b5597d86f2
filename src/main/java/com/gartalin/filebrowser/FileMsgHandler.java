package com.gartalin.filebrowser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler whose sendSyncMessage blocks the calling thread until handleMessage reports a result
 * through setSyncMsgResult.
 */
class FileMsgHandler extends Handler {
    /**
     * The result for synchronously process a message.
     */
    protected int mResult = 0;
    
    /**
     * If the message is processed.
     */
    protected volatile boolean mIsSyncMsgHandled = false;
    
    /**
     * If use default result for synchronously process a message.
     */
    protected volatile boolean mUseDefaultSyncMsgResult = false;
    
    public FileMsgHandler() { }
    public FileMsgHandler(Looper looper) { super(looper); }
    
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
    
    /**
     * Use this method to process a message synchronous. If no one invokes the
     * {@link #setSyncMsgResult(int result)} method, it will be hang on till the
     * message is processed by {@link #handleMessage(Message msg)}. </br>
     * <b>Case 1:</b> Some one invokes the {@link
     * #setSyncMsgResult(int result)} method in {@link #handleMessage(Message
     * msg)}, it will be notified and return the given value immediately. </br>
     * <b>Case 2:</b> No one invoke the {@link #setSyncMsgResult(int result)}
     * method in {@link #handleMessage(Message msg)}, use must invoke the {@link 
     * #setSyncMsgDefaultResult(int result, boolean enable)} method to specify a default result
     * and the message won't be handled by {@link #handleMessage(Message msg)}
     * more and will return default result immediately.
     * 
     * @param msg
     *            The message which will be processed synchronously.
     * 
     * @return The result of this message.
     */
    public final int sendSyncMessage(Message msg) {
        // With a default result enabled, the message is never queued and the stored result comes
        // back at once.
        if (mUseDefaultSyncMsgResult) {
            return mResult;
        }
        
        // Must not be called on this handler's looper thread: handleMessage runs there, so the
        // flag would never be set and the loop would never exit.
        mIsSyncMsgHandled = false;
        sendMessageDelayed(msg, 0);
        
        // Polls every 50 ms; an interrupt ends the wait with 0 and stays set on the thread.
        while (!mIsSyncMsgHandled) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return mResult;
    }
    
    /**
     * Call this method to finish this message. The return value of {@link
     * #sendSyncMessage(Message msg)} will be specified by this method,
     * which will be notified immediately and return result call this method
     * called.
     * 
     * @param result The result of this message.
     */
    public void setSyncMsgResult(int result) {
        // mResult is written before the volatile flag, so a waiter that sees the flag also sees
        // this result; keep this order.
        mResult = result;
        mIsSyncMsgHandled = true;
    }
    
    /**
     * Call this method to specify a default result for this message, and the
     * message won't be handled by {@link #handleMessage(Message msg)} more and
     * will return default result immediately.
     * 
     * @param result The result of this message.
     * @param enable True enable default result, otherwise False.
     */
    public void setSyncMsgDefaultResult(int result, boolean enable) {
        mResult = result;
        mUseDefaultSyncMsgResult = enable;
    }

}
