/*
 * Orders device uploads newest first. Uploads that are equal compare as 0, two nulls compare
 * equal, and a single null argument throws.
 */
package de.jallefen.module.deviceserver.upload.deviceupload;

import java.util.Comparator;

public class DeviceUploadComparator implements Comparator<DeviceUpload> {
	public DeviceUploadComparator() {
	}

	@Override
	public int compare(final DeviceUpload pDeviceUpload1, final DeviceUpload pDeviceUpload2) {
		if (pDeviceUpload1 == null && pDeviceUpload2 == null) {
			return 0;
		}

		if ((pDeviceUpload1 == null) || (pDeviceUpload2 == null)) {
			throw new IllegalArgumentException("compare of null not supported (" + "upload1: [{" + pDeviceUpload1
					+ "}], " + "upload2: [{" + pDeviceUpload2 + "}])");
		}

		if (pDeviceUpload1.equals(pDeviceUpload2)) {
			return 0;
		}

		// newest first, ties ordered by descending task id
		if (pDeviceUpload1.getCreated() == pDeviceUpload2.getCreated()) {
			return Long.compare(pDeviceUpload2.getUploadTask().getTaskId(), pDeviceUpload1.getUploadTask().getTaskId());
		}

		// E.g. created 200 versus 100 gives Long.compare(100, 200) < 0, so the first upload sorts
		// ahead.
		return Long.compare(pDeviceUpload2.getCreated(), pDeviceUpload1.getCreated());
	}
}
