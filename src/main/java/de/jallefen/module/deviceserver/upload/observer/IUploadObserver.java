/*
 * Callbacks that an upload sends out. They cover lifecycle events, the full packet array and
 * single packet states, state changes, progress and messages. A request returns one of the offered
 * user responses.
 */
package de.jallefen.module.deviceserver.upload.observer;

import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

public interface IUploadObserver {
  void onUploadStarted();
  
  void onUploadAborted();
  
  void onUploadFailed();
  
  void onUploadSucceed();
  
  void onUploadCompleted();
  
  void setPackets(int[] pPackets);
  
  void setPacket(int pPacketNo, int pState);
  
  void onStateChange(EUploadState pState);
  
  void onProgress(FUploadMessage pMessage, double pProgress);
  
  void onMessage(FUploadMessage pMessage);
  
  EUserResponse onRequest(FUploadMessage pMessage, EUserResponse... pResponses);
  
}
