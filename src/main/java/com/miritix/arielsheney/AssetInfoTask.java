/*
 * Lets TagInfoTask point a MediaMetadataRetriever at a bundled asset through its file descriptor,
 * together with the asset's start offset and length inside the package.
 */
package com.miritix.arielsheney;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; the descriptor is closed once read. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        finally {
            // The finally block closes the descriptor even when setDataSource throws, so a failed
            // read does not leave it open.
            asset.close();
        }
    }
}
