/*
 * Plays animated GIFs from raw resources as android.graphics.Movie objects, decoding each one off
 * the main thread and caching it by resource id. playGifResource records the requested id and
 * repeat count, then either starts the cached movie or starts a GifLoadingTask, which stores the
 * decoded movie and starts it only if its id is still the requested one. onDraw scales the movie
 * to fit, picks the frame from elapsed uptime and invalidates itself to keep drawing. release
 * cancels pending tasks and nulls both maps, so no load or play call may follow it.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class GifView extends View
{
    /**
     * Repeat count meaning endless looping; getCurrentGifTime never decrements it.
     */
    public static final int REPEAT_LOOP = -1;

    /**
     * A value may be null when decoding failed; playGifResource then neither plays nor reloads
     * that id.
     */
    private Map<Integer, Movie> loadedGifMovies = new HashMap<>();

    /**
     * Entries are removed when their task finishes, so only in-flight loads are skipped as
     * duplicates.
     */
    private Map<Integer, GifLoadingTask> loadingGifMovies = new HashMap<>();

    private int _gifToPlayResourceId; // Which GIF to be played.
    private int _repeatCount; // How many times the GIF should be looped.


    /* States */
    private long 	_startTime;
    /**
     * Set together with _startTime in startPlayingMovie; onDraw draws nothing while this is null.
     */
    private Movie 	_gifMovieBeingPlayed;

    /* Application of state */
    public boolean alignBottom = false;

    public GifView(Context context)
    {
        super(context);
        setup();
    }

    public GifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup()
    {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);	//Ensure GPU isn't used to draw this.
    }

    public void preloadGifResources(int[] gifResourceIds)
    {
        for (int gifResourceId : gifResourceIds)
        {
            loadGifResource(gifResourceId);
        }
    }

    /**
     * The id is stored before any load so a finishing task can check it against the latest
     * request; a repeatCount of 2 plays the movie three times in all.
     */
    public void playGifResource(int gifResourceId, int repeatCount)
    {
        _gifToPlayResourceId = gifResourceId;
        _repeatCount = repeatCount;

        if (!loadedGifMovies.containsKey(gifResourceId))
        {
            //load asynchronously; playback starts once loading finishes
            loadGifResource(gifResourceId);
        }
        else if(loadedGifMovies.get(gifResourceId) != null)
        {
            //gif loaded
            startPlayingMovie(loadedGifMovies.get(gifResourceId));
        }
    }

    public int getGifToPlayResourceId(){
        return _gifToPlayResourceId;
    }

    private void loadGifResource(int gifResourceId)
    {
        if (gifResourceId == 0)
        {
            return;
        }
        else if (loadingGifMovies.containsKey(gifResourceId))
        {
            return;
        }

        // The stream is opened on the calling thread and decoded on the shared AsyncTask pool, so
        // several GIFs can decode at once.
        InputStream stream = getResources().openRawResource(gifResourceId);
        GifLoadingTask loadingTask = new GifLoadingTask(this, gifResourceId);
        loadingGifMovies.put(gifResourceId, loadingTask);
        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stream);
    }

    private void startPlayingMovie(Movie gifMovie)
    {
        _gifMovieBeingPlayed = gifMovie;
        _startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (_gifMovieBeingPlayed != null)
        {
            //Calculate the scale and translation to apply to the image.
            float horizontalScale = (float) canvas.getWidth() / _gifMovieBeingPlayed.width();
            float verticalScale = (float) canvas.getHeight() / _gifMovieBeingPlayed.height();
            float scale = Math.min(horizontalScale, verticalScale);
            canvas.save();
            canvas.scale(scale, scale);
            // Example: a 300x200 canvas and a 100x100 movie give scales 3 and 2, so scale is 2,
            // the movie is drawn 200x200 and translationX is (300 - 200) / 2 = 50; with
            // alignBottom, translationY is 200 - 200 = 0.
            float translationX = (((float) canvas.getWidth() - (float) _gifMovieBeingPlayed.width() * scale) / 2.0f);
            if (translationX < 0) {
                translationX = 0;
            }
            float translationY = 0;

            if(alignBottom){
                translationY = (float) canvas.getHeight() - (float) _gifMovieBeingPlayed.height() * scale;
                if (translationY < 0) {
                    translationY = 0;
                }
            }

            _gifMovieBeingPlayed.setTime(getCurrentGifTime());
            // The translations are in view pixels; the canvas is scaled, so they are drawn divided by the scale.
            _gifMovieBeingPlayed.draw(canvas, translationX / scale, translationY / scale);
            canvas.restore();
            // Keeps frames coming even after the last pass is clamped to its final frame.
            invalidate();
        }
    }

    /**
     * Example with duration 1000 and _repeatCount 2: at 1030 ms elapsed the count drops to 1, 30
     * is returned and _startTime restarts at now; once the count is 0, any time from 1000 on
     * returns 1000, the last frame.
     */
    private int getCurrentGifTime() {
        long currTime = SystemClock.uptimeMillis() - _startTime;
        if (currTime >= _gifMovieBeingPlayed.duration() ) {
            if(_repeatCount > 0 || _repeatCount == REPEAT_LOOP) {
                if(_repeatCount != REPEAT_LOOP) {
                    _repeatCount--;
                }
                currTime -= _gifMovieBeingPlayed.duration();
                _startTime = SystemClock.uptimeMillis();
            } else {
                currTime = _gifMovieBeingPlayed.duration();
            }
        }

        return (int)currTime;
    }

    private static class GifLoadingTask extends AsyncTask<InputStream, Void, Movie>
    {
        private WeakReference<GifView> _gifViewReference;
        private int _loadingGifResourceId;

        GifLoadingTask(GifView gifView, int loadingGifResourceId)
        {
            _gifViewReference = new WeakReference<>(gifView);
            _loadingGifResourceId = loadingGifResourceId;
        }

        @Override
        protected Movie doInBackground(InputStream... params)
        {
            Movie movie = Movie.decodeStream(params[0]);
            params[0] = null;
            return movie;
        }

        @Override
        protected void onPostExecute(Movie movie)
        {
            super.onPostExecute(movie);

            GifView gifView = _gifViewReference.get();
            if (gifView != null)
            {
                gifView.loadedGifMovies.put(_loadingGifResourceId, movie);
                gifView.loadingGifMovies.remove(_loadingGifResourceId);

                if (gifView.getGifToPlayResourceId() == _loadingGifResourceId)
                {
                    //currently this GIF is onscreen and waiting to be shown
                    gifView.startPlayingMovie(movie);
                }
            }
        }
    }

    public void release()
    {
        if (loadingGifMovies != null)
        {
            for (Integer resourceId : loadingGifMovies.keySet())
            {
                GifLoadingTask task = loadingGifMovies.get(resourceId);
                if (task != null)
                {
                    // Cancelling also keeps the task's onPostExecute from running.
                    task.cancel(true);
                }

                loadingGifMovies.put(resourceId, null);
            }

            loadingGifMovies = null;
        }

        _gifMovieBeingPlayed = null;
        loadedGifMovies = null;
    }
}
