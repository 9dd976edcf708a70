/*
 * Downloads a file from a device by splitting it into contiguous segments that worker threads
 * fetch packet by packet, then assembles the segments into one byte array stored on the upload
 * data. Files no larger than minParallelSize go to the single-threaded requester instead. Each
 * Requester sends RequestPacketCommand through the shared transmitter, checks every packet's CRC16
 * and reports a RequesterResult carrying its offset. request() collects these results in
 * completion order and copies each one to its offset. The first non-success result, or any failure
 * while collecting, cancels the shared upload data and every future, and that outcome becomes the
 * overall result.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.requester;

import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadPacket;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadTransmitter;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.FileTransferUploadResponse;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.RequestPacketCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener.FileTransferUploadStateMachineListener;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferPacketTransmission;
import de.jallefen.module.deviceserver.utils.CrcUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploadParallelFileRequester implements FileTransferUploadFileRequester {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Used for files at or below minParallelSize; it stores packets on uploadData itself instead
	 * of returning bytes.
	 */
	@Autowired
	private FileTransferUploadSingleFileRequester fileTransferUploadSingleFileRequester;

	/**
	 * Shared by all worker threads of a request, so its send is called concurrently.
	 */
	@Autowired
	private FileTransferUploadTransmitter transmitter;

	/*
	 * System.currentTimeMillis()
	 */
	private AtomicLong lastSuccess = new AtomicLong(0);

	/*
	 * in bytes
	 */
	private int minParallelSize = 5000;

	/**
	 * Sets both the pool size and the divisor for the segment size, so at most this many segments
	 * are submitted. It must be positive, because zero makes the integer division in request throw
	 * ArithmeticException.
	 */
	private int parallelThreads = 4;

	@Override
	public FileRequesterResult request(FileTransferUploadData uploadData, FileTransferUploadStateMachineListener listener) {

		final int fileSize = uploadData.getFileSize();
		// With the default, a 5000-byte file is still fetched by one thread and 5001 bytes go
		// parallel.
		if(fileSize <= minParallelSize) {
			return fileTransferUploadSingleFileRequester.request(uploadData, listener);
		}

		// Ceiling division makes the segments cover the whole file. For example, 10001 bytes over
		// 4 threads gives 2500 remainder 1, rounded up to 2501, producing offsets 0, 2501, 5002
		// and 7503.
		int segmentSize = fileSize / parallelThreads;

		if(Math.floorMod(fileSize, parallelThreads) > 0) {
			segmentSize++;
		}

		logger.info(FileTransferConstants.FILETRANSFER, "[{}] Starting parallel request", uploadData.getImei());
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}]   File size: {}", uploadData.getImei(), fileSize);
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}]   Parallel threads: {}", uploadData.getImei(), parallelThreads);
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}]   Segment size: {}", uploadData.getImei(), segmentSize);

		// A new pool is created for each call, and every return path below shuts it down.
		ExecutorService requestExecutor = Executors.newFixedThreadPool(parallelThreads);

		// The completion service returns futures in the order they finish, not the order they were
		// submitted, which is why each result carries its own offset.
		CompletionService<RequesterResult> requestService = new ExecutorCompletionService<>(requestExecutor);

		// Kept so that all outstanding tasks can be cancelled when one segment fails.
		List<Future<RequesterResult>> requesterList = new ArrayList<>();

		for(int offset = 0;offset < fileSize;offset = offset + segmentSize) {

			// The final segment is clipped to the file end. In the example, 7503 + 2501 exceeds
			// 10001, so the last segment becomes 2498 bytes.
			if(offset + segmentSize > fileSize) {
				segmentSize = fileSize - offset;
				logger.debug(FileTransferConstants.FILETRANSFER, "[{}]   Adjusting last segment size to: {}", uploadData.getImei(), segmentSize);
			}

			logger.debug(FileTransferConstants.FILETRANSFER, "[{}]   Starting thread at offset: {} with segment size: {}", uploadData.getImei(), offset, segmentSize);

			Requester requester = new Requester(uploadData, listener, offset, segmentSize);

			requesterList.add(requestService.submit(requester));
		}

		// start empty
		byte[] data = new byte[fileSize];

		// Fetch results / finished requester
		for(int i = 0;i < requesterList.size();i++) {

			logger.info(FileTransferConstants.FILETRANSFER, "[{}] Waiting for result of file {}, no {}", uploadData.getImei(), uploadData.getFileSlot(), i + 1);

			try {

				// Blocks until the next segment finishes; the loop runs once per submitted task.
				Future<RequesterResult> futureResult = requestService.take();

				// get() rethrows an exception from call as ExecutionException, although call
				// already catches its own exceptions and turns them into FAILED results.
				RequesterResult result = futureResult.get();

				logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Getting for result of file {}, no {}", uploadData.getImei(), uploadData.getFileSlot(), i + 1);

				// check results
				if(FileRequesterResult.SUCCESS.equals(result.getResult())) {

					logger.info(FileTransferConstants.FILETRANSFER, "[{}] Result of file {}, no {} is success", uploadData.getImei(), uploadData.getFileSlot(), i + 1);

					// copy data
					byte[] resultData = result.getFileData();

					try {

						// Places the segment at its offset. A worker stops only once it holds at
						// least its size, so a segment may carry extra bytes. A copy that would
						// run past the end of data throws and ends the request with ERROR.
						System.arraycopy(resultData, 0, data, result.getOffset(), resultData.length);

					} catch(IndexOutOfBoundsException ex) {

						logger.error(FileTransferConstants.FILETRANSFER, "[" + uploadData.getImei() + "] Failed to copy data: src len=" + resultData.length + " dest len=" + data.length + " dest pos=" + result.getOffset(), ex);
						cancelRequest(uploadData, requesterList);
						requestExecutor.shutdownNow();
						return FileRequesterResult.ERROR;
					}

				} else {

					logger.info(FileTransferConstants.FILETRANSFER, "[{}] Result of file {}, no {} is {}", uploadData.getImei(), uploadData.getFileSlot(), i + 1, result.getResult());
					// Returns the failing segment's own code (CRC_FAILED, FAILED or ERROR) after
					// stopping the others.
					cancelRequest(uploadData, requesterList);
					requestExecutor.shutdownNow();
					return result.getResult();
				}

			} catch(InterruptedException | ExecutionException e) {

				// An interrupt while waiting, or an exception from a task, also cancels everything
				// and reports ERROR.
				logger.error(FileTransferConstants.FILETRANSFER, "[{}] Exception occurred during collection results", uploadData.getImei(), e);
				cancelRequest(uploadData, requesterList);
				requestExecutor.shutdownNow();
				return FileRequesterResult.ERROR;
			}
		}

		// The pool is still running here only when every segment succeeded; shutdownNow releases
		// its idle threads.
		if(!requestExecutor.isShutdown()) {

			requestExecutor.shutdownNow();
		}

		// at this point all data should be transfered
		uploadData.setFileData(data);

		return FileRequesterResult.SUCCESS;
	}

	/**
	 * Stops the other workers in two ways. It sets the cancel flag on the shared upload data,
	 * which each Requester checks before every packet, and calls Future.cancel(true), which
	 * interrupts running tasks and keeps queued ones from starting.
	 */
	private void cancelRequest(FileTransferUploadData uploadData, List<Future<RequesterResult>> requesterList) {

		logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Cancelling request ...", uploadData.getImei());

		// set cancelled
		uploadData.cancel();

		requesterList.forEach(requestFuture -> requestFuture.cancel(true));
	}

	/**
	 * Files at or below this size skip parallel fetching.
	 */
	public void setMinParallelSize(int minParallelSize) {

		this.minParallelSize = minParallelSize;
	}

	public void setParallelThreads(int parallelThreads) {

		this.parallelThreads = parallelThreads;
	}

	/**
	 * Outcome of one segment: its status, its start offset in the file, and the bytes it fetched,
	 * which are partial on failure.
	 */
	private class RequesterResult {

		private FileRequesterResult result;
		private int offset;

		private byte[] fileData = new byte[0];

		public RequesterResult(FileRequesterResult result, int offset, byte[] fileData) {

			this.result = result;
			this.offset = offset;
			this.fileData = fileData;
		}

		public FileRequesterResult getResult() {
			return result;
		}

		public void setResult(FileRequesterResult result) {
			this.result = result;
		}

		public byte[] getFileData() {
			return fileData;
		}

		public void setFileData(byte[] fileData) {
			this.fileData = fileData;
		}

		public int getOffset() {
			return offset;
		}
	}

	/**
	 * Fetches one segment, starting at offset, packet by packet, accumulating bytes in fileData
	 * until it holds at least size bytes.
	 */
	private class Requester implements Callable<RequesterResult> {

		private final FileTransferUploadData uploadData;
		private final FileTransferUploadStateMachineListener listener;

		private int offset;
		private int size;

		private byte[] fileData = new byte[0];

		public Requester(FileTransferUploadData uploadData, FileTransferUploadStateMachineListener listener, int offset, int size) {

			this.uploadData = uploadData;
			this.listener = listener;

			this.offset = offset;
			this.size = size;
		}

		@Override
		public RequesterResult call() throws Exception {


			logger.info(FileTransferConstants.FILETRANSFER, "[{}] Starting request data for file {}, offset {}", uploadData.getImei(), uploadData.getFileSlot(), offset);


			try {

				// The loop ends normally only when enough bytes are collected; each early exit
				// returns a non-success result with the bytes gathered so far.
				while(fileData.length < size) {

					// Check cancellations
					if(uploadData.isCancelled() || Thread.currentThread().isInterrupted()) {

						logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Interrupted transfer for file {}, offset {}", uploadData.getImei(), uploadData.getFileSlot(), offset);
						return new RequesterResult(FileRequesterResult.ERROR, offset, fileData);
					}

					long start = System.currentTimeMillis();

					// The next position is the segment start plus the bytes held, so each request
					// continues where the last packet ended. With offset 2501 and 1000 bytes held,
					// it asks for 3501.
					int pos = offset + fileData.length;

					logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Requesting data for file {}, position {}", uploadData.getImei(), uploadData.getFileSlot(), pos);

					FileTransferUploadResponse response = transmitter.send(uploadData.getImei(), new RequestPacketCommand(uploadData.getFileSlot(), pos));

					if(response.isSuccess()) {

						FFileTransferPacketTransmission transmission = response.getTransmission(FFileTransferPacketTransmission.class);

						// A success without a packet transmission falls through to the
						// shared-success check below.
						if(transmission != null) {

							FileTransferUploadPacket packet = transmission.getPacket();

							// A packet whose CRC16 does not match ends this segment with
							// CRC_FAILED, without a retry.
							if(CrcUtil.validateCRC16(packet.getData(), packet.getCrcAsInt())) {

								// ArrayUtils.addAll builds a new array, so fileData grows by the
								// packet's length.
								fileData = ArrayUtils.addAll(fileData, packet.getData());
								// Called from worker threads, possibly several at once, so
								// listeners receive concurrent calls.
								listener.packetReceived(uploadData);

								// Records this success in the field shared by all segments of all
								// requests; workers read it to decide whether to retry.
								lastSuccess.set(System.currentTimeMillis());
								continue;

							} else {

								logger.warn(FileTransferConstants.FILETRANSFER, "[{}] CRC validation for file {}, offset {} failed!", uploadData.getImei(), uploadData.getFileSlot(), offset);
								return new RequesterResult(FileRequesterResult.CRC_FAILED, offset, fileData);
							}
						}

					} else if(response.isError()) {

						logger.error(FileTransferConstants.FILETRANSFER, "[{}] Error for file {}, offset {} received!", uploadData.getImei(), uploadData.getFileSlot(), offset);
						// Marks the whole upload as errored, not just this segment.
						uploadData.setError(true);

						return new RequesterResult(FileRequesterResult.ERROR, offset, fileData);
					}

					// Check last success request
					if(lastSuccess.get() > start) {

						// A timeout, another non-error result, or a success without a packet is
						// retried only if some segment received a packet after this attempt
						// started. If the attempt began at 100 ms and another worker succeeded at
						// 250 ms, then 250 > 100 and the request is sent again; with no success
						// since 100 ms, the segment returns FAILED.
						continue;
					}

					logger.info(FileTransferConstants.FILETRANSFER, "[{}] Requesting data for file {}, offset {} failed!", uploadData.getImei(), uploadData.getFileSlot(), offset);

					return new RequesterResult(FileRequesterResult.FAILED, offset, fileData);
				}

				return new RequesterResult(FileRequesterResult.SUCCESS, offset, fileData);

			} catch(Exception e) {

				logger.error(FileTransferConstants.FILETRANSFER, "[{}] Failed to request data for  file {}, offset {}", uploadData.getImei(), uploadData.getFileSlot(), offset, e);

				// Any exception raised while fetching yields FAILED with the partial data instead
				// of propagating out of call.
				return new RequesterResult(FileRequesterResult.FAILED, offset, fileData);

			} finally {

				logger.info(FileTransferConstants.FILETRANSFER, "[{}] Finished request data for file {}, offset {}", uploadData.getImei(), uploadData.getFileSlot(), offset);
			}
		}
	}
}
