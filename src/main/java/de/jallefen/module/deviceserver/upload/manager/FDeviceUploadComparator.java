package de.jallefen.module.deviceserver.upload.manager;

import java.util.Comparator;

/**
 * Sorts the newest created first, with ties broken by the higher task id first. Equal task ids
 * compare as 0, so a sorted set keeps one entry per task. Null arguments throw
 * IllegalArgumentException.
 */
public class FDeviceUploadComparator implements Comparator<FDeviceUpload> {

  @Override
  public int compare(final FDeviceUpload pDeviceUpload1, final FDeviceUpload pDeviceUpload2) {
    if (pDeviceUpload1 == null || pDeviceUpload2 == null) {
      throw new IllegalArgumentException("compare of null not supported");
    }
    // if the compared DeviceUpload have the same task
    if (pDeviceUpload1.equals(pDeviceUpload2)) {
      return 0;
    }
    // if the created time is equal
    if (pDeviceUpload1.getCreated() == pDeviceUpload2.getCreated()) {
      // then compare by taskId
      return Long.compare(pDeviceUpload2.getTaskId(), pDeviceUpload1.getTaskId()); // get newer first!
    }

    // -- default compare by: created time
    return Long.compare(pDeviceUpload2.getCreated(), pDeviceUpload1.getCreated()); // get newer first!
  }

};
