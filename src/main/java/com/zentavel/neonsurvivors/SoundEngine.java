/*
 * Wraps Android audio for the game. A SoundPool holds short effects loaded once at construction,
 * and a single looping MediaPlayer plays background music. Every effect goes through play, which
 * drops it when effects are muted, the pool is gone or the ID is zero. Music runs only while both
 * mute flags and the pause flag are clear, and each music setter re-runs updateMusicState to start
 * or pause it. stopMusic releases the player, so a later startMusic builds a new one.
 */
package com.zentavel.neonsurvivors;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundEngine {
    private final Context appCtx;
    private SoundPool pool;
    /**
     * IDs returned by SoundPool.load; an ID still zero after a failed init is skipped by play.
     */
    private int idLaser=0, idZap=0, idBoom=0, idGem=0, idLevelUp=0, idBoss=0, idHit=0, idClick=0, idCoin=0;

    private volatile boolean muted=false;        // SFX mute
    private volatile boolean musicMuted=false;   // Music mute (separate)
    private volatile boolean musicPaused=false;  // Music pause
    private volatile boolean bossIntensity=false;

    // Separate anti-spam cooldowns so different effects do not block each other.
    private volatile long lastShotMs = 0;
    private volatile long lastGemMs  = 0;
    private volatile long lastBoomMs = 0;

    private MediaPlayer bgmPlayer;

    public SoundEngine(Context ctx) {
        // The application context keeps the engine from holding on to a short-lived Activity.
        this.appCtx = ctx.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most ten effects sound at once; each effect here uses priority 1.
            pool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attrs).build();

            // SFX
            idLaser   = pool.load(appCtx, R.raw.sfx_laser, 1);
            idZap     = pool.load(appCtx, R.raw.sfx_zap,   1);
            idBoom    = pool.load(appCtx, R.raw.sfx_boom,  1);
            idGem     = pool.load(appCtx, R.raw.sfx_gem,   1);
            idLevelUp = pool.load(appCtx, R.raw.sfx_levelup, 1);
            idBoss    = pool.load(appCtx, R.raw.sfx_boss,  1);
            idHit     = pool.load(appCtx, R.raw.sfx_hit,   1);
            idClick   = pool.load(appCtx, R.raw.sfx_click, 1);
            idCoin    = pool.load(appCtx, R.raw.sfx_coin,  1);
        } catch (Throwable ignored) {
            // After any failure the pool is null, so every effect becomes a no-op while IDs
            // already assigned are ignored.
            pool = null;
        }
    }

    private void play(int id, float vol, float rate) {
        if (muted || pool == null || id == 0) return;
        try {
            // Keeps the rate inside SoundPool's 0.5 to 2.0 range, e.g. 2.5 becomes 2.0.
            float r = Math.max(0.5f, Math.min(2.0f, rate));
            // Equal left and right volume, priority 1, no loop.
            pool.play(id, vol, vol, 1, 0, r);
        } catch (Throwable ignored) {}
    }

    // ===== SFX controls =====
    public boolean isMuted(){ return muted; }
    public void setMuted(boolean m){
        muted = m;
        // Muting effects also pauses music, because updateMusicState needs both mute flags clear.
        updateMusicState(); // pause/resume music together with SFX mute
    }

    // ===== Music controls =====
    public boolean isMusicMuted(){ return musicMuted; }
    public void setMusicMuted(boolean v){
        musicMuted = v;
        updateMusicState();
    }

    public void setMusicPaused(boolean p){
        musicPaused = p;
        updateMusicState();
    }

    public void setBossIntensity(boolean on){
        bossIntensity = on;
        // Changes only an existing player's volume; startMusic reads the flag when it creates one.
        try { if (bgmPlayer != null) { float v=on?0.50f:0.34f; bgmPlayer.setVolume(v,v); } } catch (Throwable ignored) {}
    }

    private void updateMusicState(){
        try {
            // pause keeps the playback position, so a later start resumes rather than restarts.
            if (!muted && !musicMuted && !musicPaused) startMusic();
            else if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();
        } catch (Throwable ignored) {}
    }

    // ===== BGM =====
    public synchronized void startMusic(){
        // The guard is repeated because startMusic is public and can be called directly.
        if (muted || musicMuted || musicPaused) return;
        try{
            if (bgmPlayer == null){
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm_neonhorde);
                if (bgmPlayer != null){
                    bgmPlayer.setLooping(true);
                    float v=bossIntensity?0.50f:0.34f; bgmPlayer.setVolume(v,v);
                    bgmPlayer.start();
                }
            } else if (!bgmPlayer.isPlaying()){
                bgmPlayer.start();
            }
        }catch(Throwable ignored){}
    }

    public synchronized void stopMusic(){
        try{
            if (bgmPlayer != null){
                if (bgmPlayer.isPlaying()) bgmPlayer.stop();
                // Nulling the field makes the next startMusic create a fresh player.
                bgmPlayer.release(); bgmPlayer=null;
            }
        }catch(Throwable ignored){ bgmPlayer=null; }
    }

    // Frees the effects' pool when the engine is discarded; every effect is a no-op after this.
    public void release(){
        try{ if (pool != null) pool.release(); }catch(Throwable ignored){}
        pool = null;
    }

    // ===== SFX playback =====
    public void playLaser()   {
        // Shares lastShotMs with playZap, so a laser within 50 ms of the last laser or zap is
        // dropped; the rate varies from 0.95 to 1.05.
        long t = System.currentTimeMillis(); if (t - lastShotMs < 50) return; lastShotMs = t;
        play(idLaser, 0.56f, 0.95f + (float)(Math.random()*0.10));
    }

    public void playZap()     {
        // Same shared timer with a 55 ms window; the rate varies from 0.96 to 1.06.
        long t = System.currentTimeMillis(); if (t - lastShotMs < 55) return; lastShotMs = t;
        play(idZap, 0.62f, 0.96f + (float)(Math.random()*0.10));
    }

    public void playBoom(){
        long now = System.currentTimeMillis();
        // 48ms içinde üst üste yakılan patlama seslerini azalt
        if (now - lastBoomMs < 48) return;
        lastBoomMs = now;
        play(idBoom, 0.72f, 0.94f + (float)(Math.random()*0.12));
    }
    public void playGem(int chain){
        long now = System.currentTimeMillis();
        // 38ms içinde üst üste yakılan gem sesini azalt
        if (now - lastGemMs < 38) return;
        lastGemMs = now;
        // Pitch rises with the chain: chain 4 gives 0.92 + 0.18 = 1.10, and from chain 13 the rate
        // stays capped at 1.47.
        float r = 0.92f + Math.min(0.55f, chain*0.045f);
        play(idGem, 0.58f, r);
    }
    /**
     * These effects have no cooldown, so every call plays.
     */
    public void playLevelUp() { play(idLevelUp, 0.85f, 1.00f); }
    public void playBossWarning(){ play(idBoss, 0.88f, 1.00f); }
    public void playHit()     { play(idHit, 0.76f, 1.00f); }
    public void playClick()   { play(idClick, 0.60f, 1.00f); }
    public void playCoinJingle(){ play(idCoin, 0.78f, 1.00f); }
}
