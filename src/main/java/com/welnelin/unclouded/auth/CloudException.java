/*
 * Translates failures from each storage SDK (Dropbox, Google API client, Box, Microsoft Live,
 * MEGA, local file IO and the app's ErrorResponse model) into CloudException subclasses, and turns
 * such an exception back into a localized message for the user. The from* factories classify first
 * by exception type and then by HTTP status or provider error code. They fall back to a plain
 * CloudException when nothing matches. getErrorMessage reads App.context and the current
 * StorageModel account id, so it needs the app to be set up first. Its chain of instanceof checks
 * decides which string each subclass gets.
 */
package com.welnelin.unclouded.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welnelin.boxlibrary.model.BoxAuthException;
import com.welnelin.boxlibrary.model.BoxErrorException;
import com.welnelin.boxlibrary.model.BoxSDKException;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.loader.LoadException;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.model.response.ErrorResponse;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.NetworkUtils;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.google.api.client.http.HttpResponseException;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveOperationException;

import java.io.FileNotFoundException;
import java.io.IOException;

import nz.mega.sdk.MegaError;

public class CloudException extends Exception {

    private static final long serialVersionUID = 947930604450967598L;

    public CloudException(final Throwable cause) {
        super(cause);
    }

    public CloudException(final String message) {
        super(message);
    }

    /**
     * Dropbox IO errors mean no connection and unlinked sessions mean expired auth; server errors
     * are split by HTTP status in the switch below.
     */
    public static CloudException fromDropboxException(final DropboxException e) {
        CloudException exception = null;
        if (e instanceof DropboxIOException) {
            exception = new NoConnectionException(e);
        } else if (e instanceof DropboxUnlinkedException) {
            exception = new SessionExpiredException(e);
        } else if (e instanceof DropboxServerException) {
            int error = ((DropboxServerException) e).error;
            switch (error) {
                case 404:
                    return new NotFoundException(e);
                case 401:
                case 403:
                case 405:
                    return new SessionExpiredException(e);
                case 429:
                    return new TooManyRequestsException(e);
                case 500:
                case 502:
                case 503:
                    return new ServiceUnavailableException(e);
            }
        }

        // Reached only when no case returned, for example a server status of 409 that the switch
        // does not list, or another DropboxException type; both end as a plain CloudException.
        if (exception == null)
            exception = new CloudException(e);

        return exception;
    }

    /**
     * Branch order matters because of subclassing: UserRecoverableAuthIOException extends
     * GoogleAuthIOException and GoogleJsonResponseException extends HttpResponseException, so
     * moving a later branch up would hide the more specific case. Any IOException that matches
     * none of these, such as a socket timeout, is treated as no connection.
     */
    public static CloudException fromIOException(final IOException e) {
        CloudException exception = null;
        if (e instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
            com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authenticationFailedException = (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) e;
            com.google.android.gms.auth.UserRecoverableAuthException exceptionInfo = authenticationFailedException.getCause();
            Intent intent = null;
            intent = exceptionInfo.getIntent();
            // The Intent from the Google Play services exception is kept on the exception, so the
            // recovery activity it describes can be started later.
            exception = new SessionExpiredException(e, intent);
        } else if (e instanceof com.google.api.client.googleapis.json.GoogleJsonResponseException) {
            com.google.api.client.googleapis.json.GoogleJsonResponseException googleJsonResponseException = (com.google.api.client.googleapis.json.GoogleJsonResponseException) e;
            com.google.api.client.googleapis.json.GoogleJsonError details = googleJsonResponseException.getDetails();

            // details is the parsed JSON error body. 403 and 404 break out to the
            // NotFoundException below, and any other code, e.g. 500, returns a plain
            // CloudException.
            switch (details.getCode()) {
                case 401:
                    return new SessionExpiredException(e);
                case 403:
                    // Reasons are checked entry by entry and the first recognised one wins; e.g.
                    // errors [dailyLimitExceeded, userRateLimitExceeded] give
                    // TooManyRequestsException on the second entry.
                    for (com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo detail : details.getErrors()) {
                        if ("appNotConfigured".equals(detail.getReason())) {
                            return new NotConfiguredException(e);
                        }
                        if ("appBlacklisted".equals(detail.getReason())) {
                            return new AppBlacklistedException(e);
                        }
                        if ("userAccess".equals(detail.getReason())) {
                            return new SessionExpiredException(e);
                        }
                        if ("rateLimitExceeded".equals(detail.getReason()) || "userRateLimitExceeded".equals(detail.getReason())) {
                            return new TooManyRequestsException(e);
                        }
                    }
                    break;
                case 404:
                    break;
                default:
                    return new CloudException(e);
            }
            // a 403 without a known reason is reported like a 404
            exception = new NotFoundException(e);
        } else if (e instanceof HttpResponseException) {
            // Only non-JSON HTTP error responses reach here, since GoogleJsonResponseException was
            // matched above.
            exception = new ServiceUnavailableException(e);
        } else if (e instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException) {
            exception = new InvalidAccountException(e);
        } else if (e instanceof FileNotFoundException) {
            exception = new LocalFileNotFoundException(e);
        } else {
            // Besides plain network failures, any IOException not listed above also lands here.
            exception = new NoConnectionException(e);
        }
        return exception;
    }

    /**
     * Picks a localized message for the exception and never returns null. An unmatched type,
     * including a plain CloudException or a null argument while the network is up, yields an empty
     * string.
     */
    public static String getErrorMessage(final CloudException exception) {
        Context context = App.context;
        String message = null;
        // Lack of network wins over the exception type, so any failure while offline shows the
        // no-internet text.
        if (!NetworkUtils.isNetworkAvailable()) {
            message = context.getString(R.string.no_internet_connection);
        } else if (exception != null) {
            if (exception instanceof NoConnectionException) {
                message = context.getString(R.string.network_problem);
            } else if (exception instanceof LocalFileNotFoundException) {
                message = context.getString(R.string.upload_failed_file_not_found);
            } else if (exception instanceof ServiceUnavailableException) {
                // These formats insert the current account id from StorageModel, not a value
                // carried by the exception.
                message = String.format(context.getString(R.string.serviceName_service_is_currently_down),
                        StorageModel.getInstance().getAccountId());
            } else if (exception instanceof SessionExpiredException) {
                message = String.format(context.getString(R.string.session_expired),
                        StorageModel.getInstance().getAccountId());
            } else if (exception instanceof TooManyRequestsException) {
                message = String.format(
                        context.getString(R.string.service_too_many_requests), StorageModel.getInstance().getAccountId());
            } else if (exception instanceof StorageFullException) {
                message = context.getString(R.string.storage_full);
            } else if (exception instanceof AppBlacklistedException) {
                message = context.getString(R.string.app_blacklisted);
            } else if (exception instanceof NotConfiguredException) {
                message = context.getString(R.string.not_configured);
            } else if (exception instanceof LoadException) {
                message = context.getString(R.string.no_ram_available);
            } else if (exception instanceof InvalidAccountException) {
                message = String.format(context.getString(R.string.invalid_account),
                        StorageModel.getInstance().getAccountId());
            } else if (exception instanceof NotFoundException) {
                message = context.getString(R.string.network_problem);
            } else if (exception instanceof FileDuplicateException) {
                message = context.getString(R.string.file_duplicate);
            } else if (exception instanceof FolderDuplicateException) {
                message = context.getString(R.string.folder_duplicate);
            } else if (exception instanceof InvalidNameException) {
                // Shows the item_name_invalid text that fromBoxException took from Box's error
                // message.
                message = exception.getMessage();
            } else if (exception instanceof ProviderException) {
                Throwable cause = exception.getCause();
                // For a Microsoft Live auth failure, the assignment inside the condition takes the
                // provider's error string, and the empty statement keeps that value. Otherwise the
                // exception message is used.
                if (cause != null &&
                        cause instanceof LiveAuthException &&
                        !TextUtils.isEmpty((message = ((LiveAuthException) cause).getError()))) {
                    ;
                } else {
                    message = exception.getMessage();
                }
                // Strips everything up to the last colon followed by whitespace, because .* is
                // greedy; e.g. "com.x.Err: a: bad token" becomes "bad token", and text with no
                // such colon is left as it is.
                if (message != null)
                    message = message.replaceFirst("(.*:\\s+)(.*)", "$2");
            }
        }

        if (message == null)
            message = "";
        return message;
    }

    /**
     * Box errors are classified by API error code first and only then by HTTP status. For example,
     * code rate_limit_exceeded is caught by the code branch whatever the status, while an unknown
     * code with status 503 gives ServiceUnavailableException.
     */
    public static CloudException fromBoxException(final BoxSDKException e) {
        CloudException exception;
        if (e instanceof BoxErrorException) {
            BoxErrorException boxErrorException = (BoxErrorException) e;
            // Without a parsed error body or code there is nothing to classify, so the generic
            // exception is used.
            if (boxErrorException.boxError == null || boxErrorException.boxError.code == null) {
                // Fallback
                exception = new CloudException(e);
            } else {
                String errorCode = boxErrorException.boxError.code;
                if ("item_name_invalid".equals(errorCode)) {
                    // Keeps Box's message text rather than the exception, so getErrorMessage can
                    // show it directly.
                    exception = new InvalidNameException(boxErrorException.boxError.message);
                } else if ("rate_limit_exceeded".equals(errorCode)) {
                    exception = new TooManyRequestsException(boxErrorException);
                } else if ("item_name_too_long".equals(errorCode)) {
                    exception = new NameTooLongException(boxErrorException);
                } else if ("storage_limit_exceeded".equals(errorCode)) {
                    exception = new QuotaExceededException(boxErrorException);
                } else if (404 == boxErrorException.boxError.status) {
                    exception = new NotFoundException(e);
                } else if (429 == boxErrorException.boxError.status) {
                    exception = new TooManyRequestsException(e);
                } else if (500 == boxErrorException.boxError.status ||
                        503 == boxErrorException.boxError.status) {
                    exception = new ServiceUnavailableException(e);
                } else {
                    // Fallback
                    exception = new CloudException(e);
                }
            }
        } else if (e instanceof BoxAuthException) {
            // Every Box authentication failure is treated as an expired session.
            BoxAuthException authException = (BoxAuthException) e;
            exception = new SessionExpiredException(authException);
        } else {
            // Fallback
            exception = new CloudException(e);
        }

        return exception;
    }

    /**
     * Microsoft Live operation and auth failures become ProviderException, so getErrorMessage
     * shows the provider's own text.
     */
    public static CloudException fromLiveException(LiveOperationException e) {
        return new ProviderException(e);
    }

    public static CloudException fromLiveAuthException(LiveAuthException e) {
        return new ProviderException(e);
    }

    /**
     * Unlike fromIOException, an IOException here other than a missing file becomes a generic
     * CloudException, not a network failure.
     */
    public static CloudException fromLocalIOException(IOException e) {
        return (e instanceof FileNotFoundException) ? new LocalFileNotFoundException(e) : new CloudException(e);
    }

    /**
     * Only the response message is kept; it becomes the exception message that getErrorMessage
     * trims.
     */
    public static CloudException fromModelException(ErrorResponse response) {
        return new ProviderException(response.getMessage());
    }

    /**
     * MEGA errors become a plain CloudException whose message is MegaError's error string.
     */
    public static CloudException fromMegaException(MegaError error) {
        return new CloudException(error.getErrorString());
    }
}
