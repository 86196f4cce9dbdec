/*
 * Its Builder creates an immutable upload part used as a Retrofit TypedOutput. writeTo copies the
 * input stream in 8 KB chunks through a ProgressInputStream, so the listener sees the running byte
 * count against the declared size. The builder defaults the mime type to application/octet-stream
 * and the size to -1. Each writeTo wraps the same input stream, so a second write continues from
 * wherever the first stopped.
 */
package com.welnelin.boxlibrary.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedOutput;

/**
 * A multipart part that streams its content from an input stream, reporting the bytes written.
 */
public class TypedStream implements TypedOutput {

    private final InputStream inputStream;
    private final String name;
    private final String mimeType;
    private final long size;
    private final ProgressListener progressListener;

    private TypedStream(Builder builder) {
        this.inputStream = builder.inputStream;
        this.name = builder.name;
        this.mimeType = builder.mimeType;
        this.size = builder.size;
        this.progressListener = builder.progressListener;
    }

    @Override
    public String fileName() {
        return name;
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The counter starts from zero on every call; with no size set, the listener gets -1 as
        // its total.
        InputStream in = new ProgressInputStream(inputStream, progressListener, size);
        byte[] buffer = new byte[8192];
        int n;
        // read(byte[]) reaches ProgressInputStream's counting overload; neither stream is closed
        // by the loop, so the caller keeps ownership of both.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static class Builder {
        private InputStream inputStream;
        private String name;
        /**
         * Used whenever withMimeType is never called or is given null.
         */
        private String mimeType = "application/octet-stream";
        private long size = -1;
        private ProgressListener progressListener;

        public Builder withInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withMimeType(String mimeType) {
            // Null is ignored, so a null from a lookup keeps the default rather than clearing it.
            if (mimeType != null) {
                this.mimeType = mimeType;
            }
            return this;
        }

        public Builder withSize(long size) {
            this.size = size;
            return this;
        }

        public Builder withProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public TypedStream build() {
            return new TypedStream(this);
        }
    }
}
