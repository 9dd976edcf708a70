/*
 * Shows one uploadable resource in the firmware view as a row with its name, size and remaining
 * time, start/pause and details icons, and either a progress bar or a sector table. The
 * constructor only stores the view, and setResource must run before any other call because it
 * builds every widget. Upload threads report state, progress and packets through synchronized
 * setters that post their widget work to the SWT display thread with asyncExec. Each posted task
 * skips its work once the item is disposed. Clicks on the icons go back to the owning view, which
 * starts, aborts or switches the display mode.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FImageRegistry;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Widget;

public class FResourceItem extends Composite {

	private FPackageResource mResource;

	/**
	 * Supplies the byte lengths that are shown and used for the speed calculation.
	 */
	FResourceData mResourceData;

	private int mPacketCount;

	FFirmwareView mView;

	/**
	 * Written only on the display thread by setRunning. The click listener reads it to choose
	 * between start and abort.
	 */
	boolean mRunning = false;

	/**
	 * Reset when an INITIALIZE or DATAMODE_ENTER message arrives. setProgress measures elapsed
	 * time from this value.
	 */
	long mStartTime;

	/**
	 * In bytes per second. Zero means no speed is shown.
	 */
	double mTransmissionSpeed;

	String mLastMsg;

	/**
	 * "#.00" always prints two decimals and may drop the leading zero, so 2.048 prints as "2.05"
	 * and 0.5 prints as ".50".
	 */
	DecimalFormat mFormatter = new DecimalFormat("#.00");

	Label mLblArchive;

	Label mLblFile;

	Label mLblSize;

	ProgressBar mProgressBar;

	FResourceSectorTable mTblSectors;

	Label mLblStartPause;

	Label mLblDetails;

	public FResourceItem(final FFirmwareView pView, final Composite pParent, final int pStyle) {
		super(pParent, pStyle);

		this.mView = pView;
	}

	public void setResource(final FPackageResource pResource, final FResourceData pData) {
		this.mResource = pResource;
		this.mResourceData = pData;

		FImageRegistry tImageRegistry = FImageRegistry.getInstance();
		// Image paths are registered on every call, relative to the application's "data" path.
		tImageRegistry
				.addImage("startUpload", FApp.App.getPath("data") + "images/upload/start.png");
		tImageRegistry
				.addImage("pauseUpload", FApp.App.getPath("data") + "images/upload/pause.png");
		tImageRegistry.addImage("detailsUpload", FApp.App.getPath("data")
				+ "images/upload/details.png");

		// Three columns: the size, progress and table widgets fill column one, and the two icons
		// each span four rows in columns two and three.
		GridLayout tGridLayout = new GridLayout(3, false);
		tGridLayout.verticalSpacing = 2;
		this.setLayout(tGridLayout);

		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.setLayoutData(tGridData);

		// file
		this.mLblFile = new Label(this, SWT.NONE);
		// The label shows the name of the package that contains the resource's package.
		this.mLblFile.setText(this.mResource.getResourcePackage().getResourcePackage().getName());
		tGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		tGridData.horizontalSpan = 3;
		this.mLblFile.setLayoutData(tGridData);

		// info
		this.mLblSize = new Label(this, SWT.NONE);
		this.mLblSize.setFont(FFonts.Default_7);
		this.mLblSize.setForeground(FColors.DARK_GRAY);
		// AGPS resources are sized by their plain length, all other resources by their packed
		// length.
		int tLen = this.mResource.getResourceInfo().getResourceType() == EResourceType.AGPS ? this.mResourceData
				.getPlainLength() : this.mResourceData.getPackedLength();
		this.mLblSize.setText(tLen + " Bytes - remaining time unknown");
		tGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		this.mLblSize.setLayoutData(tGridData);

		// start - icon
		this.mLblStartPause = new Label(this, SWT.NONE);
		this.mLblStartPause.setImage(tImageRegistry.getImage("startUpload"));
		tGridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		tGridData.verticalSpan = 4;
		this.mLblStartPause.setLayoutData(tGridData);
		this.mLblStartPause.setToolTipText("Start Upload");

		// details - icon
		this.mLblDetails = new Label(this, SWT.NONE);
		this.mLblDetails.setImage(tImageRegistry.getImage("detailsUpload"));
		tGridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		tGridData.verticalSpan = 4;
		this.mLblDetails.setLayoutData(tGridData);
		this.mLblDetails.setToolTipText("Show Details");

		// progressbar - optional
		this.mProgressBar = new ProgressBar(this, SWT.NONE);
		this.mProgressBar.setSize(180, 20);
		this.mProgressBar.setSelection(0);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		this.mProgressBar.setLayoutData(tGridData);

		// sector table - optional
		this.mTblSectors = new FResourceSectorTable(this, SWT.NONE);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		this.mTblSectors.setLayoutData(tGridData);

		// add listeners
		final Listener tListener = new Listener() {
			@Override
			public void handleEvent(final Event pEvent) {
				Widget tComp = pEvent.widget;
				// One listener serves both icons and tells them apart by the widget that raised
				// the event.
				if (tComp == FResourceItem.this.mLblDetails) {
					FResourceItem.this.mView.toogleViewMode();
				} else if (tComp == FResourceItem.this.mLblStartPause) {
					// The icon acts as a toggle: it starts this item when idle and aborts the
					// view's upload when running.
					if (!FResourceItem.this.mRunning) {
						FResourceItem.this.mView.start(FResourceItem.this);
					} else {
						FResourceItem.this.mView.abort();
					}					
				}
			}
		};
		this.mLblStartPause.addListener(SWT.MouseDown, tListener);
		this.mLblDetails.addListener(SWT.MouseDown, tListener);

		// Applies the view's current mode so a new item matches the items already shown.
		this.setViewMode(this.mView.getViewMode());
	}

	/**
	 * 
	 * @param pMode
	 */
	public void setViewMode(FFirmwareView.EViewMode pMode) {
		switch (pMode) {
		case PROGRESS_SIMPLE:
			((GridData) this.mTblSectors.getLayoutData()).exclude = true;
			((GridData) this.mProgressBar.getLayoutData()).exclude = false;
			this.mTblSectors.setVisible(false);
			this.mProgressBar.setVisible(true);
			break;
		// In packet mode the table's height hint is computed using the progress bar's width, so
		// the table fills the space the hidden bar would take.
		case PROGRESS_PACKETS:
			((GridData) this.mTblSectors.getLayoutData()).exclude = false;
			((GridData) this.mProgressBar.getLayoutData()).exclude = true;
			((GridData) this.mTblSectors.getLayoutData()).heightHint = this.mTblSectors.computeSize(
					this.mProgressBar.getSize().x, SWT.DEFAULT).y;
			this.mTblSectors.setVisible(true);
			this.mProgressBar.setVisible(false);
			break;
		default:
			break;
		}

		// Relayout is needed because the exclude flags only take effect at the next layout.
		this.layout(true);
	}

	public synchronized int getPacketCount() {
		return this.mPacketCount;
	}

	/**
	 * 
	 * @param pPacketCount
	 */
	public synchronized void setPacketCount(final int pPacketCount) {
		// The new count changes the table's preferred height, so the height hint is recomputed. A
		// relayout is left to the next layout call.
		this.mPacketCount = pPacketCount;
		this.mTblSectors.setPacketCount(pPacketCount);

		((GridData) this.mTblSectors.getLayoutData()).heightHint = this.mTblSectors.computeSize(
				this.mProgressBar.getSize().x, SWT.DEFAULT).y;
	}

	public synchronized FResourceData getResourceData() {
		return this.mResourceData;
	}

	/**
	 * 
	 * @param pMsg
	 */
	public synchronized void setState(final FUploadMessage pMsg) {

		// A null message changes nothing, so the previous text stays.
		if (pMsg == null) {
			return;
		}

		this.mLastMsg = FFirmwareView.getLocalizer().getL10nValue(
				pMsg.getUploadMessage().getLocalizationKey(), pMsg.getParameters());

		switch (pMsg.getUploadMessage()) {
		case INITIALIZE:
		case DATAMODE_ENTER:
			this.mStartTime = System.currentTimeMillis();
			break;
		default:
			break;
		}

		// The trial and retry count are shown one-based. Trial 0 with 3 retries appends " (1/4)".
		if (pMsg.getCurrentTrial() != null && pMsg.getMaxRetries() != null) {
			this.mLastMsg += " (" + (pMsg.getCurrentTrial() + 1L) + "/"
					+ ((pMsg.getMaxRetries().byteValue()) + 1) + ")";
		}

		// Called after mLastMsg is set so the posted task shows the new text together with the
		// current speed.
		this.updateLastMsg();
	}

	void updateLastMsg() {

		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					// A speed of 512.7 shows as "512 Bytes/s", and a speed of 2048 shows as "2.05
					// KB/s".
					if (mTransmissionSpeed == 0) {
						mView.setUpdateText(mLastMsg != null ? mLastMsg : "");
					} else if (mTransmissionSpeed < 1000) {
						mView.setUpdateText((mLastMsg != null ? mLastMsg : "") + " - "
								+ (int) mTransmissionSpeed + " Bytes/s");
					} else {
						mView.setUpdateText((mLastMsg != null ? mLastMsg : "") + " - "
								+ mFormatter.format(mTransmissionSpeed / 1000.0) + " KB/s");
					}

					FResourceItem.this.layout(true);
				}
			}
		});
	}

	/**
	 * 
	 * @param pRunning
	 */
	public synchronized void setRunning(final boolean pRunning) {

		// mRunning is set inside the posted task, so it changes on the same thread as the listener
		// that reads it.
		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					FResourceItem.this.mRunning = pRunning;
					FResourceItem.this.mLblStartPause.setImage(FImageRegistry.getInstance()
							.getImage(pRunning ? "pauseUpload" : "startUpload"));
				}
			}
		});
	}

	/**
	 * 
	 * @param pActive
	 */
	public synchronized void setActive(final boolean pActive) {

		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					FResourceItem.this.setEnabled(pActive);
					FResourceItem.this.mLblStartPause.setVisible(pActive);
					FResourceItem.this.mLblDetails.setVisible(pActive);
				}
			}
		});
	}

	/**
	 * 
	 * @param pShow
	 */
	public synchronized void show(final boolean pShow) {

		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					((GridData) FResourceItem.this.getLayoutData()).exclude = !pShow;
					FResourceItem.this.setVisible(pShow);
				}
			}
		});
	}

	/**
	 * 
	 * @param pProgress
	 */
	public synchronized void setProgress(final int pProgress) {
		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					// Zero progress resets the speed and shows the full length with an unknown
					// remaining time.
					if (pProgress == 0) {
						FResourceItem.this.mTransmissionSpeed = 0.0;
						FResourceItem.this.mLblSize.setText((FResourceItem.this.mResource
								.getResourceInfo().getResourceType() == EResourceType.AGPS ? FResourceItem.this.mResourceData
								.getPlainLength() : FResourceItem.this.mResourceData
								.getPackedLength()) + " Bytes - remaining time unknown");
					} else if (pProgress < 100) {
						long tTimeLeft = System.currentTimeMillis()
								- FResourceItem.this.mStartTime;
						// Remaining time is scaled from elapsed time. After 30000 ms at 24% it is
						// 30000*100/25 - 30000 = 90000 ms, shown as 0:01:30. Adding one avoids a
						// zero divisor.
						long tTimeRemain = (int) ((tTimeLeft * 100L) / (pProgress + 1.0) - tTimeLeft);

						long tTotalSeconds = tTimeRemain / 1000L;
						int tHour = (int) (tTotalSeconds / 3600L);
						int tMinute = (int) ((tTotalSeconds / 60L) % 60L);
						int tSecond = (int) (tTotalSeconds % 60L);

						FResourceItem.this.mLblSize.setText(FResourceItem.this.mResourceData
								.getPackedLength()
								+ " Bytes - remaining time "
								+ tHour
								+ ":"
								+ (tMinute < 10 ? "0" + tMinute : tMinute)
								+ ":"
								+ (tSecond < 10 ? "0" + tSecond : tSecond));
						// Bytes done divided by elapsed seconds. At 24% of 100000 bytes after 30 s
						// that is 24000/30 = 800 Bytes/s.
						FResourceItem.this.mTransmissionSpeed = (((double) pProgress) / 100.0)
								* FResourceItem.this.mResourceData.getPackedLength()
								/ (tTimeLeft / 1000.0);
					} else {
						// Progress of 100 or more clears the speed and marks the item ready.
						FResourceItem.this.mTransmissionSpeed = 0.0;
						FResourceItem.this.mLblSize.setText(FResourceItem.this.mResourceData
								.getPackedLength() + " Bytes - ready");
					}

					// The speed is set first because updateLastMsg posts another task that reads
					// it. That task runs after this one.
					FResourceItem.this.updateLastMsg();
					FResourceItem.this.mProgressBar.setSelection(pProgress);
				}
			}
		});
	}

	/**
	 * 
	 * @param pPackets
	 */
	public synchronized void setPackets(final int[] pPackets) {
		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					FResourceItem.this.mTblSectors.setPackets(pPackets);
				}
			}
		});
	}

	/**
	 * 
	 * @param pPacketNo
	 * @param pState
	 */
	public synchronized void setPacket(int pPacketNo, int pState) {
		FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					// The table update is posted to the display thread like the other setters, so
					// it runs in posting order relative to them.
					FResourceItem.this.mTblSectors.setPacket(pPacketNo, pState);
				}
			}
		});
	}
}
