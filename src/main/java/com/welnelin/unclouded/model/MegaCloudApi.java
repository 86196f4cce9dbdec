/*
 * Turns the MEGA SDK's asynchronous calls into blocking ones. Each method creates a result holder
 * and passes a listener that fills it when the SDK reports the finish, then polls until the
 * holder's error field is set. A lost network connection ends the wait with NoConnectionException,
 * and a finish code other than API_OK becomes a CloudException. Transfer listeners also post byte
 * progress to the app event bus while an upload or download runs.
 */
package com.welnelin.unclouded.model;

import android.os.SystemClock;

import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.NoConnectionException;
import com.welnelin.unclouded.task.TransferProgressEvent;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.NetworkUtils;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;

public final class MegaCloudApi extends MegaApiAndroid {

    public MegaCloudApi(String appKey, String userAgent, String basePath) {
        super(appKey, userAgent, basePath);
    }

    /**
     * Blocks the calling thread until the upload finishes. remoteName is the name shown in
     * progress events.
     */
    public final TransferResult uploadFile(String localPath, MegaNode node, String remoteName) throws CloudException {
        TransferResult result = new TransferResult();

        this.startUpload(localPath, node, remoteName, new TransferListener(result, remoteName));
        waitForTransfer(result);

        return result;
    }

    /**
     * The SDK writes into localFolder, while destinationPath is only passed on as the local path
     * in progress events.
     */
    public final TransferResult downloadFile(MegaNode node, String localFolder, String remoteName, String destinationPath) throws CloudException {
        TransferResult result = new TransferResult();

        super.startDownload(node, localFolder, new TransferListener(result, remoteName, destinationPath));
        waitForTransfer(result);

        return result;
    }

    /**
     * Blocks until the preview of the node has been written to destPath.
     */
    public final RequestResult getPreviewFor(MegaNode node, String destPath) throws CloudException {
        RequestResult result = new RequestResult();

        super.getPreview(node, destPath, new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    public final RequestResult createFolderAt(String name, MegaNode destination) throws CloudException {
        RequestResult result = new RequestResult();

        super.createFolder(name, destination, new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    /**
     * Blocks until the SDK has loaded the account's node tree.
     */
    public final RequestResult fetchNodesSync() throws CloudException {
        RequestResult result = new RequestResult();

        super.fetchNodes(new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    public final RequestResult fetchAccountInfo() throws CloudException {
        RequestResult result = new RequestResult();

        super.getAccountDetails(new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    public final RequestResult moveFile(MegaNode node, MegaNode destinationParent) throws CloudException {
        RequestResult result = new RequestResult();

        super.moveNode(node, destinationParent, new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    /**
     * Exports the node through exportNode. The finished MegaRequest is available in the result
     * once the call returns.
     */
    public final RequestResult shareNode(MegaNode node) throws CloudException {
        RequestResult result = new RequestResult();

        super.exportNode(node, new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    public final RequestResult renameFile(MegaNode node, String newName) throws CloudException {
        RequestResult result = new RequestResult();

        super.renameNode(node, newName, new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    /**
     * Removes the node through the SDK's remove call and blocks until it finishes.
     */
    public final RequestResult deleteNode(MegaNode node) throws CloudException {
        RequestResult result = new RequestResult();

        super.remove(node, new RequestListener(result));
        waitForRequest(result);

        return result;
    }

    /**
     * Spins in 100 ms steps until the finish callback sets the error, which it sets last. Only a
     * lost network connection ends the wait early; there is no timeout.
     */
    private static void waitForTransfer(TransferResult transferResult) throws CloudException {
        while(transferResult.error == null) {
            SystemClock.sleep(100);
            if (transferResult.error == null && !NetworkUtils.isNetworkAvailable()) {
                throw new NoConnectionException();
            }
        }
        // API_OK means success, so a finished transfer with a non-null error object still returns
        // normally.
        if (transferResult.error != null && transferResult.error.getErrorCode() != MegaError.API_OK) {
            throw CloudException.fromMegaException(transferResult.error);
        }
    }

    /**
     * Follows the same loop and rules as waitForTransfer, applied to a request.
     */
    private static void waitForRequest(RequestResult transferResult) throws CloudException {
        while(transferResult.error == null) {
            SystemClock.sleep(100);
            if (transferResult.error == null && !NetworkUtils.isNetworkAvailable()) {
                throw new NoConnectionException();
            }
        }
        if (transferResult.error != null && transferResult.error.getErrorCode() != MegaError.API_OK) {
            throw CloudException.fromMegaException(transferResult.error);
        }
    }

    /**
     * Forwards the finish to the shared result and progress to the event bus. Either name may be
     * null.
     */
    private final class TransferListener implements MegaTransferListenerInterface {

        private final String localPath;
        private final TransferResult result;
        private final String remoteName;

        public TransferListener(TransferResult result, String remoteName) {
            this(result, remoteName, null);
        }

        public TransferListener(TransferResult result, String remoteName, String localPath) {
            this.result = result;
            this.localPath = localPath;
            this.remoteName = remoteName;
        }

        @Override
        public final void onTransferStart(MegaApiJava api,
                                          MegaTransfer transfer) {
        }

        @Override
        public final void onTransferFinish(MegaApiJava api,
                                           MegaTransfer transfer, MegaError error) {
            // The waiting loop ends once error is set, so it is written last; error is volatile,
            // so the polling thread then also sees the transfer.
            result.api = api;
            result.transfer = transfer;
            result.error = error;
        }

        @Override
        public final void onTransferUpdate(MegaApiJava api,
                                           MegaTransfer transfer) {
            // Progress is posted only when at least one of the two names is known.
            if(localPath != null || remoteName != null) {
                long totalBytes = transfer.getTotalBytes();
                long currentBytes = transfer.getTransferredBytes();
                // A fraction from 0 to 1, for example 512 of 2048 bytes gives 0.25. With a total
                // of 0 the double division yields NaN instead of throwing.
                double progress = (double) currentBytes / (double) totalBytes;
                // The remote name is preferred over the local path as the label.
                String name = this.remoteName != null ? this.remoteName : this.localPath;

                App.getEventBus().post(new TransferProgressEvent(progress, name, localPath, totalBytes, currentBytes));
            }
        }

        @Override
        public final void onTransferTemporaryError(
                MegaApiJava api,
                MegaTransfer transfer, MegaError error) {
        }

        @Override
        public final boolean onTransferData(MegaApiJava api,
                                            MegaTransfer transfer, byte[] buffer) {
            return false;
        }
    }

    /**
     * Fills a RequestResult when the SDK reports that a request has finished. Start, update and
     * temporary-error callbacks do nothing.
     */
    private final static class RequestListener implements MegaRequestListenerInterface {

        private RequestResult result;

        public RequestListener(RequestResult result) {
            this.result = result;
        }

        @Override
        public final void onRequestStart(MegaApiJava api,
                                         MegaRequest request) {

        }

        @Override
        public final void onRequestUpdate(MegaApiJava api,
                                          MegaRequest request) {
        }

        @Override
        public final void onRequestFinish(MegaApiJava api,
                                          MegaRequest request, MegaError error) {
            // Setting error, last, releases the waiting thread in waitForRequest.
            result.api = api;
            result.request = request;
            result.error = error;
        }

        @Override
        public final void onRequestTemporaryError(MegaApiJava api,
                                                  MegaRequest request, MegaError error) {
        }

    }

    /**
     * Filled once by TransferListener.onTransferFinish; error being set marks completion.
     */
    public static final class TransferResult {
        /**
         * api and transfer are set before the volatile error, so once error is non-null these are
         * visible to the polling thread.
         */
        public MegaApiJava api;
        public MegaTransfer transfer;
        public volatile MegaError error;
    }

    /**
     * Filled by RequestListener.onRequestFinish. A non-null error marks completion, and request
     * then holds the SDK's finished request.
     */
    public static final class RequestResult {
        public MegaApiJava api;
        public MegaRequest request;
        public volatile MegaError error;
    }
}
