/*
 * Handles each request on the IntentService worker thread: it parses one private cache file into a
 * fresh map, registers that map with AudioCacheService only when parsing finishes, and echoes the
 * request's MERGE_AND_DELETE flag in the local broadcast that reports the outcome.
 */
package com.ralrera.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap registered under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key=intent.getStringExtra("com.example.player.extra.FILENAME");
        String action="com.example.player.AudioCacheLoader.broadcast.LOADED";
        try {
            // registerCache runs only if load returns, so a failed read leaves any map already
            // registered under this name untouched.
            AudioCacheService.registerCache(key, load(this, key));
        } catch(FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to get its own
            // action.
            action="com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch(IOException | IllegalArgumentException e) {
            // IOException also covers a malformed line; IllegalArgumentException comes from
            // CacheStatus.valueOf meeting an unknown status name.
            action="com.example.player.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result=new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FILENAME", key);
        result.putExtra("com.example.player.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap load(Context context, String key) throws IOException
    {
        // The map has no delete listener, yet a file listing more entries than the default size
        // still evicts the oldest ones and deletes their files while it is read.
        AudioCacheMap cache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader=new BufferedReader(new InputStreamReader(context.openFileInput(key), "UTF-8"));
        try {
            cache.read(reader);
        } finally {
            reader.close();
        }
        return cache;
    }
}
