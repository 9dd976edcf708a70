/*
 * Builds a firmware upload control: it creates the link, the session and the command receiver,
 * opens and registers a firmware view, and then creates the uploader on top of the view and the
 * session. Incoming link strings go to the command receiver only while the upload reports it is
 * running. The upload settings live in one config object that the synchronized getters and setters
 * read and write, so they share this control's monitor. The uploader is created last because it
 * needs both the registered view and the session from initialize.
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
	private FUploadConfig mConfig;

	private FLinkSession mLinkSession;

	protected FCommandReceiver mCommandParser;

	private String mFilename;

	private boolean mFailedOnlySender;

	private FLink mLink;

	private FFirmwarePlugin mPlugin;

	public FFirmwareControl(final FPlugin pPlugin, final FNode pNode) {
		super(pPlugin, pNode);

		// Runs before the view and uploader exist. It must run first because the uploader is given
		// mLinkSession, which is created here.
		this.initialize();

		// store plugin reference
		this.mPlugin = (FFirmwarePlugin) pPlugin;

		// generate view
		this.setView(new FFirmwareView(this, pNode));
		final FView tView = this.getView();
		tView.setCaption(tView.getCaption() + " " + this.mPlugin.getViewCounter());
		final Rectangle tBounds = this.getView().getBounds();
		this.mPlugin.setViewCounter(this.mPlugin.getViewCounter() + 1);

		if (pNode == null) {
			FViewManager.getManager().addView(tView);
		} else {
			FViewManager.getManager().addView(this.getView(), tBounds.x, tBounds.y);
		}

		// now we can create the firmware uploader
		this.mUpload = new FUpload((FFirmwareView) this.getView(), this.mLinkSession);
	}

	private void initialize() {

		this.mFailedOnlySender = false;

		// create link and hook up to receiver
		this.mLink = new FLink(new FParserSeparator() {
			@Override
			public void useString(final String pString) {
				// Strings are dropped unless an upload is running, so stray device output outside
				// an upload never reaches the receiver.
				if (FFirmwareControl.this.mUpload.isRunning()) {
					FFirmwareControl.this.mCommandParser.receive(pString);
				}
			}
		});

		this.mConfig = new FUploadConfig();
		// Default settings: keep config, 3 retries, packets of 1024, one slot and a timeout of
		// 60000 in the config's own unit. The setters below change these same fields.
		this.mConfig.setKeepConfig(true);
		this.mConfig.setMaxRetries((byte) 3);
		this.mConfig.setPacketSize(1024);
		this.mConfig.setSlots((byte) 1);
		this.mConfig.setTimeout(60000);

		// The session wraps the link and the receiver wraps the session, so a completed answer
		// travels link, then parser, then receiver, then session.
		this.mLinkSession = new FLinkSession(this.mLink);
		this.mCommandParser = new FCommandReceiver(this.mLinkSession);

		this.addDownlink(this.mLink);
	}

	@Override
	public void viewClosed(final FView pView) {
		super.viewClosed(pView);
	}

	public final synchronized String getFilename() {
		return this.mFilename;
	}

	public final synchronized void setFilename(final String pFilePath) {
		this.mFilename = pFilePath;
	}

	public final synchronized boolean isFailedOnlySender() {
		return this.mFailedOnlySender;
	}

	public final synchronized void setFailedOnlySender(final boolean pFailedOnlySender) {
		this.mFailedOnlySender = pFailedOnlySender;
	}

	public final synchronized FUpload getUpload() {
		return this.mUpload;
	}

	void resetValues() {

	}

	public synchronized void upload() {

	}

	public synchronized FLink getLink() {
		return this.mLink;
	}

	/**
	 * Only this field changes. mLinkSession and the registered downlink were built with the link
	 * from initialize.
	 */
	public synchronized void setLink(final FLink pLink) {
		this.mLink = pLink;
	}

	public final synchronized boolean isRunning() {
		// Delegates to the uploader, which exists only once the constructor has finished.
		return this.mUpload.isRunning();
	}

	public final synchronized boolean isAborted() {
		return this.mUpload.isInterrupted();
	}

	/**
	 * Interrupts the uploader. isAborted reports the same interrupted state.
	 */
	public final synchronized void abort() {
		this.mUpload.interrupt();
	}

	public final synchronized int getTimeout() {
		return this.mConfig.getTimeout();
	}

	public final synchronized void setTimeout(final int pTimeout) {
		this.mConfig.setTimeout(pTimeout);
	}

	public final synchronized int getPacketSize() {
		return this.mConfig.getPacketSize();
	}

	public final synchronized void setPacketSize(final int pPacketSize) {
		this.mConfig.setPacketSize(pPacketSize);
	}

	public final synchronized long getMaxRetries() {
		// The config stores retries as a byte, which is widened to long here.
		return this.mConfig.getMaxRetries();
	}

	public final synchronized void setMaxRetries(final byte pMaxRetries) {
		this.mConfig.setMaxRetries(pMaxRetries);
	}

	public synchronized int getSlotCount() {
		return this.mConfig.getSlots();
	}

	public synchronized void setSlotCount(final byte pSlotCount) {
		this.mConfig.setSlots(pSlotCount);
	}

	public synchronized boolean isKeepConfig() {
		return this.mConfig.isKeepConfig();
	}

	public synchronized void setKeepConfig(final boolean pKeepConfig) {
		this.mConfig.setKeepConfig(pKeepConfig);
	}
}
