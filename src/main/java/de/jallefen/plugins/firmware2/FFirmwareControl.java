/*
 * Drives a firmware upload view. It builds a link whose incoming strings reach a command receiver
 * only while the upload runs. Finished answers go to a link session, and the upload works over
 * that session and the view. Upload settings live in an FUploadConfig that is read and written
 * through synchronized accessors. The view is captioned and placed the same way as the feature
 * views.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

public class FFirmwareControl extends FSingleViewControl {

    protected FUpload mUpload;
    protected FCommandReceiver mCommandParser;
    private FUploadConfig mConfig;
    private FLinkSession mLinkSession;
    private String mFilename;
    private boolean mFailedOnlySender;

    private FLink mLink;
    private final FFirmwarePlugin mPlugin;

    public FFirmwareControl(final FPlugin pPlugin, final FNode pNode) {
        super(pPlugin, pNode);
        // initialize must run before FUpload is built, because the upload takes the mLinkSession
        // created there.
        initialize();
        mPlugin = (FFirmwarePlugin) pPlugin;

        this.setView(new FFirmwareView(FFirmwareControl.this, pNode));
        final FView tView = this.getView();
        // The caption gets the plugin's counter, which is then incremented for the next view.
        tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
        final Rectangle tBounds = this.getView().getBounds();
        mPlugin.setViewCounter(mPlugin.getViewCounter() + 1);
        if (pNode == null) {
            FViewManager.getManager().addView(tView);
        } else {
            FViewManager.getManager().addView(this.getView(), tBounds.x, tBounds.y);
        }
        // Built last, because it takes the view set above cast to FFirmwareView, plus the session
        // from initialize.
        mUpload = new FUpload((FFirmwareView) this.getView(), mLinkSession);
    }

    private void initialize() {
        mFailedOnlySender = false;
        mLink = new FLink(new FParserSeparator() {
            @Override
            public void useString(final String pString) {
                // Strings that arrive while no upload runs are dropped rather than parsed.
                if (mUpload.isRunning()) {
                    mCommandParser.receive(pString);
                }
            }
        });
        // Defaults are keep config, 3 retries, packet size 1024, 1 slot and timeout 60000.
        mConfig = new FUploadConfig();
        mConfig.setKeepConfig(true);
        mConfig.setMaxRetries((byte) 3);
        mConfig.setPacketSize(1024);
        mConfig.setSlots((byte) 1);
        mConfig.setTimeout(60000);

        // The session wraps this same link, and the receiver reports completed answers to this
        // session.
        mLinkSession = new FLinkSession(mLink);
        mCommandParser = new FCommandReceiver(mLinkSession);

        addDownlink(mLink);
    }

    @Override
    public void viewClosed(FView pView) {
        super.viewClosed(pView);
    }

    public final synchronized String getFilename() {
        return mFilename;
    }

    public final synchronized void setFilename(final String pFilename) {
        mFilename = pFilename;
    }

    public final synchronized boolean isFailedOnlySender() {
        return mFailedOnlySender;
    }

    public final synchronized void setFailedOnlySender(final boolean pFailedOnlySender) {
        mFailedOnlySender = pFailedOnlySender;
    }

    public final synchronized FUpload getUpload() {
        return mUpload;
    }

    void resetValues() {
    }

    public synchronized void upload() {
    }

    public synchronized FLink getLink() {
        return mLink;
    }

    public synchronized void setLink(FLink pLink) {
        // Replaces only this field, while mLinkSession and the registered downlink keep the link
        // made in initialize.
        this.mLink = pLink;
    }

    public final synchronized boolean isRunning() {
        return mUpload.isRunning();
    }

    public final synchronized boolean isAborted() {
        // Reports the upload's interrupted state, which abort sets through interrupt.
        return mUpload.isInterrupted();
    }

    public final synchronized void abort() {
        mUpload.interrupt();
    }

    public final synchronized int getTimeout() {
        return mConfig.getTimeout();
    }

    public final synchronized void setTimeout(final int pTimeout) {
        mConfig.setTimeout(pTimeout);
    }

    public final synchronized int getPacketSize() {
        return mConfig.getPacketSize();
    }

    public final synchronized void setPacketSize(final int pPacketSize) {
        mConfig.setPacketSize(pPacketSize);
    }

    public final synchronized long getMaxRetries() {
        // The stored byte retry count is widened to long.
        return mConfig.getMaxRetries();
    }

    public final synchronized void setMaxRetries(final byte pMaxRetries) {
        mConfig.setMaxRetries(pMaxRetries);
    }

    public synchronized int getSlotCount() {
        return mConfig.getSlots();
    }

    public synchronized void setSlotCount(byte pSlotCount) {
        mConfig.setSlots(pSlotCount);
    }

    public synchronized boolean isKeepConfig() {
        return mConfig.isKeepConfig();
    }

    public synchronized void setKeepConfig(boolean pKeepConfig) {
        mConfig.setKeepConfig(pKeepConfig);
    }
}
