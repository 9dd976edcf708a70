/*
 * Holds the settings for one upload: slot count, packet size, timeout, retry limits, a keep-config
 * flag and the delay between upload retries. Fields carrying the mappable field annotation are
 * mapped, and the almanac flag has none. The accessors of the five base settings are synchronized
 * on the instance; the almanac, upload retry and delay accessors are not.
 */
package de.jallefen.module.deviceserver.upload;

import de.jallefen.entity.FEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;

/**
 * With the annotated field mode, only fields that carry the field annotation take part in mapping.
 */
@AMappable(FieldMode = EFieldMode.ANNOTATED)
public class FUploadConfig extends FEntity {
   // persisted base configuration
   @AMappableField
   private boolean mKeepConfig;
   @AMappableField
   private byte mSlots;
   @AMappableField
   private int mPacketSize;
   @AMappableField
   private int mTimeout;

   @AMappableField
   private byte mMaxRetries;

   // not persisted
   private boolean mAlmanacAided;

    /**
     * Maximal number of retries for each upload.
     */
    @AMappableField
    private int mUploadRetries;

    /**
     * Delay between two retries.
     */
    @AMappableField
    private long mUploadDelay;

   /**
    * Stores each argument as given, with no range checks, so zero or negative values pass through
    * unchanged.
    */
   public FUploadConfig(byte pSlots, int pPacketSize, int pTimeout, byte pMaxRetries, boolean pKeepConfig, int pUploadRetries, long pUploadDelay) {
      mSlots = pSlots;
      mPacketSize = pPacketSize;
      mTimeout = pTimeout;
      mMaxRetries = pMaxRetries;
      mKeepConfig = pKeepConfig;
      mUploadRetries = pUploadRetries;
      mUploadDelay = pUploadDelay;
   }

    public FUploadConfig(byte pSlots, int pPacketSize, int pTimeout, byte pMaxRetries, boolean pKeepConfig) {
        // Fills in one upload retry and a zero delay between retries.
        this(pSlots, pPacketSize, pTimeout, pMaxRetries, pKeepConfig, 1, 0);
    }

   public FUploadConfig() {
      // Defaults are one slot, 1024-byte packets, a timeout of 60000, one max retry and keep
      // config on; through the chained constructor this also gives one upload retry and zero
      // delay.
      this((byte)1, 1024, 60000, (byte)1, true);
   }

   public synchronized boolean isKeepConfig() {
      return mKeepConfig;
   }

   public synchronized void setKeepConfig(boolean pKeepConfig) {
      mKeepConfig = pKeepConfig;
   }

   public synchronized byte getSlots() {
      return mSlots;
   }

   public synchronized void setSlots(byte pSlots) {
      mSlots = pSlots;
   }

   public synchronized int getPacketSize() {
      return mPacketSize;
   }

   public synchronized void setPacketSize(int pPacketSize) {
      mPacketSize = pPacketSize;
   }

   public synchronized int getTimeout() {
      return mTimeout;
   }

   public synchronized void setTimeout(int pTimeout) {
      mTimeout = pTimeout;
   }

   public synchronized byte getMaxRetries() {
      return mMaxRetries;
   }

   public synchronized void setMaxRetries(byte pMaxRetries) {
      mMaxRetries = pMaxRetries;
   }

   /**
    * Not synchronized, unlike the base settings above, so a change made on one thread is not
    * guaranteed to be seen at once by another.
    */
   public boolean isAlmanacAided() {
      return mAlmanacAided;
   }

   public void setAlmanacAided(boolean pAlmanacAided) {
      mAlmanacAided = pAlmanacAided;
   }

    public final int getUploadRetries() {
        return mUploadRetries;
    }

    public final void setUploadRetries(final int pUploadRetries) {
        mUploadRetries = pUploadRetries;
    }

    public final long getUploadDelay() {
        return mUploadDelay;
    }

    public final void setUploadDelay(final long pUploadDelay) {
        mUploadDelay = pUploadDelay;
    }
}
