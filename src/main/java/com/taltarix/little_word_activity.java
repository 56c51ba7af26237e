/*
 * A word-search game screen. The player selects letters on a board view and presses OK. The
 * board's `getText` then returns the matching word map, or null when the selection matches no
 * word. Found words are removed from the board, counted in the `StudySession` singleton and
 * revealed in a side list through `WordListAdapter`. Once that count reaches the board's word
 * count, a result dialog records the round in `DictionaryManager` and offers a replay. The replay
 * resets those shared counters, the board and the list in the same order the grid-size menu uses.
 * `onCreate` must build the board before the adapter, because the adapter takes the board's word
 * list.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;
import com.dorratia.R;
import com.dorratia.StudySession;
import com.dorratia.DictionaryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class little_word_activity extends Activity{
    
    /**
     * Measures the round's play time; its base is reset at the start of each new round, and
     * `showResultDialog` reads the elapsed time from it.
     */
    private Chronometer          timer         = null;
    private AlertDialog          resultDialog;
    /**
     * The game board; it owns the word list that the side list displays, so every board reset is
     * followed by handing its new list to `wordAdapter`.
     */
    private little_word_draw_word wordBoard     = null;
    /**
     * Whether a found word is spoken aloud; it is toggled from the menu and stored under
     * "game_read_vocab".
     */
    private boolean              readVocab     = true;
    private TtsSpeaker     voiceHelper   = null;
    private Typeface             typeface      = null;
    private float                fontSize      = 12;
    private WordListAdapter      wordAdapter   = null;
    /**
     * Number of words on the board: the menu sets it to four times the row count, it is stored in
     * preferences, and it defaults to 20 (a 4*5 grid).
     */
    private int                  colRowSize    = 20;
    private MenuPopup            menuPopup     = null;
    /**
     * Shared across instances so that a new toast from `showToast` cancels the one still showing
     * instead of queueing behind it.
     */
    private static Toast lastToast     = null;

    /**
     * Ends a round: stops the timer, writes a record and score, then shows a non-cancelable dialog
     * whose two buttons either close the screen or start a fresh round.
     */
    private void showResultDialog() {
        // Stays 0 when no timer exists, so the record then stores zero elapsed time.
        long elapsedMs = 0;
        if ( timer != null ) {
            elapsedMs = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }
        // Argument values are built from the session counters; for example, with 20 words found, 3
        // skips and hintCount 20, the arguments are 23, 20, 3 and 20 - 3 + 20 = 37.
        DictionaryManager.getInstance().addRecord(
                getIntent().getStringExtra( "TestKind" ),
                getIntent().getStringExtra( "Book" ),
                StudySession.getInstance().getStartTime(),
                (int) elapsedMs,
                StudySession.getInstance().wrongCount +
                StudySession.getInstance().skipCount,
                StudySession.getInstance().wrongCount,
                StudySession.getInstance().skipCount,
                StudySession.getInstance().wrongCount -
                StudySession.getInstance().skipCount +
                StudySession.getInstance().hintCount,
                null );
        String completeMsg;
        // On a win, the OK handler sets `hintCount` to the board's word count before this call, so
        // this branch adds that count to the score.
        if ( StudySession.getInstance().hintCount >  0 ) {
            DictionaryManager.getInstance().addScore( StudySession.getInstance().hintCount );
            completeMsg = getString( R.string.test_finish ) + " " + getString( R.string.subscore ) +
                    StudySession.getInstance().hintCount + " ";
        } else {
            completeMsg = getString( R.string.game_over )+"\n";
        }
        completeMsg += getString( R.string.test_title6 ) +
                String.valueOf( DictionaryManager.getInstance().getScoreValue() );

        // `setCancelable(false)` forces the player to choose one of the two buttons, so the round
        // cannot be left half-closed with the timer stopped.
        resultDialog =
                new AlertDialog.Builder( this )
                        .setMessage( completeMsg )
                        .setCancelable( false )
                        .setNegativeButton( R.string.quit, ( dialog, which ) -> {
                            dialog.cancel();
                            // Nulling the timer keeps `showResultDialog` from reading or stopping
                            // it again if the screen is still alive after this point.
                            timer = null;
                            setResult( Activity.RESULT_OK, null );
                            finish();
                        } )

                        .setPositiveButton( R.string.play_again, ( dialog, which ) -> {
                            dialog.dismiss();
                            // The cursor is rewound only when it has run past the pool; otherwise
                            // the next round keeps drawing from where the last one stopped.
                            if ( StudySession.getInstance().getCursor()
                                    >= StudySession.getInstance().getPoolSize() ) {
                                StudySession.getInstance().resetCursor();
                            }
                            StudySession.getInstance().clearItems();
                            StudySession.getInstance().wrongCount = 0;
                            StudySession.getInstance().skipCount = 0;
                            StudySession.getInstance().hintCount = 0;
                            // Same reset sequence as the grid-size menu: the board is rebuilt with
                            // the current size, and the adapter gets the new list so its shown-set
                            // and line flags start empty.
                            if ( wordBoard != null ) {
                                wordBoard.reset();
                                wordBoard.setWordCount( colRowSize );
                                if ( wordAdapter != null ) {
                                    wordAdapter.setItems( wordBoard.getWordList() );
                                }
                                refreshScoreViews();
                            }
                            if ( timer != null ) {
                                timer.setBase( SystemClock.elapsedRealtime() );
                                timer.start();
                            }
                            StudySession.getInstance().setStartTime(System.currentTimeMillis());
                        } )
                        .create();
        Window resultWin = resultDialog.getWindow();
        if ( resultWin != null ) {
            resultWin.setGravity( Gravity.TOP );
        }
        resultDialog.show();
        // Refreshes the score label directly, because the dialog covers the screen before
        // `refreshScoreViews` would run again.
        TextView scoreTextView = findViewById( R.id.tvScore );
        scoreTextView.setText(
                String.valueOf( DictionaryManager.getInstance().getScoreValue() ) );
    }

    private void showToast( int resId, int offsetY, int gravity ) {
        // Cancelling the previous toast means rapid misses show one current message rather than a
        // backlog.
        if ( lastToast != null ) lastToast.cancel();
        lastToast = Toast.makeText( getApplicationContext(), resId, Toast.LENGTH_SHORT );
        lastToast.setGravity( gravity, 0, offsetY );
        lastToast.show();
    }

    /**
     * Saves the score record before releasing the board and shutting down the speech engine, and
     * drops both references so nothing uses them afterwards.
     */
    @Override
    public void onDestroy() {
        DictionaryManager.getInstance().saveScoreRecord();
        if ( wordBoard != null ) {
            wordBoard.release();
            wordBoard = null;
        }
        if ( voiceHelper != null ) {
            voiceHelper.shutdown();
            voiceHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Menu item ids; the four grid ids double as row counts, so `handleMenuItem` derives the board
     * size from them directly.
     */
    private static final int MNU_ENG_VOICE_SWITCH = 2;
    private static final int MNU_4X4       = 4;
    private static final int MNU_4X5       = 5;
    private static final int MNU_4X6       = 6;
    private static final int MNU_4X7       = 7;
    private static final int MNU_README    = 9;

    /**
     * Handles a popup menu choice and returns true when the id was recognized; grid choices
     * restart the round from the beginning of the pool, unlike replay, which may continue
     * mid-pool.
     */
    private boolean handleMenuItem(int itemId) {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor( this );
        switch ( itemId ) {
            // Ids 4 to 7 times four give 16, 20, 24 or 28 words, for example MNU_4X6 gives 24.
            case MNU_4X4:
            case MNU_4X5:
            case MNU_4X6:
            case MNU_4X7:
                // board size is four words per row
                colRowSize = itemId * 4;
                // Stored under the key `onCreate` reads, so the chosen size survives restarts.
                editor.putInt( "game_little_word_colrow_size", colRowSize );
                editor.apply();
                // The cursor is always rewound here, so a size change starts over from the first
                // pool entry.
                StudySession.getInstance().resetCursor();
                StudySession.getInstance().clearItems();
                StudySession.getInstance().wrongCount = 0;
                StudySession.getInstance().skipCount = 0;
                StudySession.getInstance().hintCount = 0;
                if ( wordBoard != null ) {
                    wordBoard.reset();
                    wordBoard.setWordCount( colRowSize );
                    if ( wordAdapter != null ) {
                        wordAdapter.setItems( wordBoard.getWordList() );
                    }
                    refreshScoreViews();
                }
                if ( timer != null ) {
                    timer.setBase( SystemClock.elapsedRealtime() );
                    timer.start();
                }
                StudySession.getInstance().setStartTime(System.currentTimeMillis());
                return true;
            case MNU_README: {
                String message = getString( R.string.little_word_info );
                // The readme text is passed through the converter only when the default locale's
                // ISO-3 country code is "CHN".
                if ( Locale.getDefault().getISO3Country().equalsIgnoreCase( "CHN" ) ) {
                    ChineseConverter conv = ChineseConverter.create( little_word_activity.this );
                    message = conv.convert( message, false );
                }
                new AlertDialog.Builder( this )
                        .setTitle( R.string.readme )
                        .setMessage( message )
                        .setNeutralButton( R.string.quit, ( dialog, which ) -> dialog.cancel() )
                        .show();
                return true;
            }
            case MNU_ENG_VOICE_SWITCH:
                // The flag flips and is stored at once; the menu label shows its value as of the
                // moment the popup was built.
                readVocab = !readVocab;
                Toast.makeText( getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT ).show();
                editor.putBoolean( "game_read_vocab", readVocab );
                editor.apply();
                return true;
            default:
                return false;
        }
    }

    /**
     * Feeds the side list: each row shows a word's info on the left, and on the right either the
     * word itself once found or just its letter count while still hidden.
     */
    private class WordListAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView leftText;
            TextView rightText;
        }

        private LayoutInflater      inflater;
        private List<Map<String,String>> items;
        /**
         * Found words; lookups use map equality, so two rows with equal key-value content count as
         * shown together.
         */
        private HashSet<Map<String,String>> shownItems;
        /**
         * Alternating row backgrounds, picked by position modulo two.
         */
        private int[]          rowColors = {Color.WHITE, 0xE0E3F7F7};
        /**
         * One entry per item telling whether its left text is collapsed to one line; entries start
         * true and are indexed by row position.
         */
        private ArrayList<Boolean> singleLineFlags;

        /**
         * Click listener
         * It changes the textView's single-line state
         * */
        private View.OnClickListener contentClickListener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                try {
                    // The row position is read from the tag set in `getView`; any failure, such as
                    // a view without that tag, is swallowed and leaves the flags unchanged.
                    int lineItem = (int) v.getTag( R.id.tag_show_content );
                    boolean isSingleLine = !singleLineFlags.get( lineItem );

                    singleLineFlags.set( lineItem, isSingleLine );
                    ( (TextView) v ).setSingleLine( isSingleLine );
                    // Redraws the list so a row whose height changed gets laid out again.
                    notifyDataSetChanged();
                } catch ( Exception ignored ) {
                }
            }
        };

        WordListAdapter( Context ctx, List<Map<String,String>> items)
        {
            inflater       = LayoutInflater.from(ctx);
            this.items     = items;
            shownItems     = new HashSet<>();
            singleLineFlags = new ArrayList<>();
            // Every row starts collapsed to a single line; the flag list is sized to the item
            // count at construction.
            singleLineFlags.addAll(Collections.nCopies( items.size(), true ) );
        }

        /**
         * Returns the position of the first word not yet found, scanning in list order, or -1 when
         * all are found or there are no items; the hint button uses it.
         */
        public int firstUnshownIndex()
        {
            int firstQuiz = -1;
            if ( items != null ) {
                for(int ix = 0; ix < items.size(); ++ix) {
                    Map<String,String> item = items.get( ix );
                    if ( !shownItems.contains( item ) )
                    {
                        firstQuiz = ix;
                        break;
                    }
                }
            }
            return firstQuiz;
        }
        /**
         * Requires the list's maps to be HashMap instances; returns null for a position out of
         * range.
         */
        HashMap<String, String> getItemMap( int position) {
            return (HashMap<String, String>) getItem(position);
        }

        /**
         * Replacing the list also clears the found set and rebuilds the line flags to the new
         * size, since both are keyed to the old list.
         */
        public void setItems(List<Map<String,String>> items )
        {
            this.items     = items;
            shownItems     = new HashSet<>();
            singleLineFlags = new ArrayList<>();
            singleLineFlags.addAll(Collections.nCopies( items.size(), true ) );
            notifyDataSetChanged();
        }

        /**
         * Marks a word as found so its row switches from the letter count to the word in blue.
         */
        void markShown( Map<String,String> word )
        {
            shownItems.add( word );
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            if ( items == null ) return 0;
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Out-of-range positions return null instead of throwing, which `getView` then treats
            // as an empty row.
            if ( items == null || i<0 || i>= items.size() ) {
                return null;
            }
            return items.get( i );
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        // builds the row view for each word in the list
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Standard view recycling: a new row is inflated only when none is supplied, and the
            // holder saves repeated `findViewById` calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.left_right_tv_list_row, parent, false);
                holder = new ViewHolder();
                holder.leftText  = (TextView) convertView.findViewById(R.id.tv_left_text_view);
                holder.rightText = (TextView) convertView.findViewById(R.id.tv_right_text_view);
                if ( typeface != null ) {
                    holder.rightText.setTypeface( typeface );
                    holder.leftText.setTypeface( typeface );
                }
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // With no items the recycled row comes back unchanged, so its earlier text may still
            // show.
            if ( items == null ) return convertView;
            HashMap<String,String> line = getItemMap( position );
            if (line != null) {
                String leftLine = StudySession.getInstance().getItemInfo( line );
                holder.leftText.setText( AppUtils.stripFooterTag( leftLine ) );
                holder.leftText.setTextSize( fontSize);
                holder.leftText.setSingleLine(singleLineFlags.get( position ) );
                // Position tag read back by `contentClickListener` to know which line flag to
                // toggle.
                holder.leftText.setTag( R.id.tag_show_content, position );
                holder.leftText.setOnClickListener(contentClickListener);

                String word = line.get( "ItemName" );
                word = AppUtils.stripHtmlTags( word );
                // A found word is shown in blue; a hidden one shows its length plus a unit string,
                // so "apple" shows "5" followed by the unit text.
                if ( shownItems.contains( line ) ) {
                    holder.rightText.setTextColor( 0xFF0000FF ); // BLUE
                    holder.rightText.setText( word );
                } else {
                    holder.rightText.setTextColor( 0xFF444444 );
                    String c = String.valueOf( word.length() )
                                .concat( getString( R.string.unit_aword ) );
                    holder.rightText.setText( c );
                }
                holder.rightText.setTextSize( fontSize );
            }
            convertView.setBackgroundColor( rowColors[ position % rowColors.length ] );
            return convertView;
        }
    }

    /**
     * In landscape the title-bar controls are laid out in a row and one view is hidden; in
     * portrait they stack and that view returns; other orientation values leave the layout as it
     * is.
     */
    private void applyOrientation( int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout btnV           = findViewById(R.id.title_bar_ctrl_hv);
            View btnHide          = findViewById(R.id.horizontal_hide);
            btnV.setOrientation(LinearLayout.HORIZONTAL);
            btnHide.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout btnV           = findViewById(R.id.title_bar_ctrl_hv);
            View btnHide          = findViewById(R.id.horizontal_hide);
            btnV.setOrientation(LinearLayout.VERTICAL);
            btnHide.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        int orientation = newConfig.orientation;
        // Filters out orientation values other than landscape and portrait before calling the
        // helper.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ||
                orientation == Configuration.ORIENTATION_PORTRAIT ) {
            applyOrientation( newConfig.orientation );
        }
    }


    /**
     * Sets up the screen in order: load the dictionary and preferences, start a study session,
     * leave at once if the pool is empty, then wire controls, the board, the list and the timer.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.little_word_test );

        DictionaryManager.getInstance().initialize( this );

        SharedPreferences settings = AppUtils.getAppPrefs(this );
        // Defaults used when no preferences object is returned: learn floor 2, and the field
        // defaults for size and font.
        int learnFloor = 2;
        if ( settings != null ) {
            readVocab = settings.getBoolean( "game_read_vocab", true );
            learnFloor = settings.getInt( "m_nLearningAtleast", 2 );
            fontSize = settings.getInt( "font_size", AppUtils.fontSize );
            typeface = AppUtils.getAppTypeface( getApplicationContext() );
            colRowSize =  settings.getInt( "game_little_word_colrow_size", 20 );
        }
        StudySession.getInstance().beginSession( learnFloor );
        // With nothing to study the screen closes before any board or timer is built.
        if ( StudySession.getInstance().isPoolEmpty() ) {
            finish();
            return;
        }
        voiceHelper = SpeechHelper.initEngine( this );

        ImageView ivBack = findViewById( R.id.ivBack2Main );
        // The back icon only cancels the screen, while the hardware back key in `onKeyDown` also
        // clears the session pool and items.
        ivBack.setOnClickListener( ( v ) -> {
            setResult( Activity.RESULT_CANCELED, null );
            finish();
        } );

        ((TextView) findViewById( R.id.tvTestTitle )).setText(
                getIntent().getStringExtra( "TestKind" ) );
        ImageView iv = findViewById( R.id.ivMenu );
        if ( iv != null ) {
            iv.setVisibility( View.VISIBLE );
            final little_word_activity activity = this;
            iv.setOnClickListener( ( b ) -> activity.showMenu( b ) );
        }

        findViewById( R.id.ivCrow ).setVisibility( View.GONE );

        ImageView igive = findViewById( R.id.ivHint );
        // Hint: asks the board to highlight the first word the list has not marked as found; when
        // the board returns a valid index, that word is written into the quiz-count label.
        igive.setOnClickListener( (view) -> {
            String word;
            if      ( wordBoard != null )
            {
                int quiz2Show = wordAdapter.firstUnshownIndex();
                int showIndx = wordBoard.highlightWord( quiz2Show );
                if ( showIndx != -1 ) {
                    Map<String,String> i =  wordBoard.getWordList().get( showIndx );
                    word = AppUtils.stripHtmlTags( i.get( "ItemName" ) );
                    TextView questTextView = ( TextView ) findViewById( R.id.tvQuizCount );
                    questTextView.setText( word );
                }
            }
        } );
        // The OK button stays hidden until the board's selection listener reports a selection.
        Button cmd = findViewById( R.id.btnNextQuiz );
        cmd.setText( R.string.ok );
        cmd.setCompoundDrawablesWithIntrinsicBounds( R.drawable.button_ok, 0, 0, 0 );
        cmd.setVisibility( View.INVISIBLE );
        cmd.setOnClickListener( (view) -> {
            // A null result means the selected letters match no word on the board.
            Map<String, String> item = wordBoard.getText();
            // The button hides and the selection is spread before scoring, so a second press
            // cannot score the same selection twice.
            view.setVisibility( View.INVISIBLE );
            wordBoard.spreadSelected();
            try {
                if ( item != null ) {
                    String word = AppUtils.stripHtmlTags( item.get( "ItemName" ) );
                    if ( readVocab ) {
                        SpeechHelper.speakTextNoWeb( word, false );
                    }
                    // This counter counts found words in this game; `refreshScoreViews` shows it
                    // in `tvCorrect`.
                    ++StudySession.getInstance().wrongCount;
                    wordBoard.emitParticle( 1 );
                    DictionaryManager.getInstance().updateWordScore( word, 1, false );
                    wordBoard.removeWord( item );
                    if ( wordAdapter != null ) {
                        wordAdapter.markShown( item );
                    }
                    // Win when found words reach the board's current `getWords` count; the dialog
                    // path returns early and skips the refresh below.
                    if ( wordBoard.getWords() <= StudySession.getInstance().wrongCount ) // win
                    {
                        refreshScoreViews();
                        StudySession.getInstance().hintCount = wordBoard.getWords();
                        showResultDialog();
                        return;
                    }
                } else {
                    // A miss adds a skip, costs one point, shows a short toast and clears the
                    // selection so the player can try again.
                    ++StudySession.getInstance().skipCount;
                    wordBoard.emitParticle( -1 );
                    DictionaryManager.getInstance().addScore( -1 );
                    showToast( R.string.dictionary_unfound_word, -150, Gravity.CENTER_HORIZONTAL | Gravity.CENTER );
                    wordBoard.clearSelection();
                }
                refreshScoreViews();
            } catch ( Exception ignored ) {
            }
        } );

        // The board must exist before the adapter is created, because the adapter starts with the
        // board's word list.
        wordBoard = findViewById( R.id.surfaceView1);
        wordBoard.setBackgroundColor( Color.TRANSPARENT);
        wordBoard.setWordCount( colRowSize );
        wordBoard.setBroadcaseListener( new little_word_draw_word.SelectionListener() {
            @Override
            public void onSelectionChanged( boolean hasText ) {
                findViewById( R.id.btnNextQuiz ).setVisibility( hasText ? View.VISIBLE : View.INVISIBLE );
            }
        } );
        // The list's adapter is created only after `setWordCount`, so it starts with the full word
        // list.
        ListView lv = findViewById( R.id.lv_mystic_word );
        wordAdapter = new WordListAdapter( this, wordBoard.getWordList() );
        lv.setAdapter( wordAdapter );
        timer = findViewById( R.id.crChronometer );
        // A plain "%s" format shows only the elapsed time, with no label around it.
        timer.setFormat("%s"  );
        timer.setBase( SystemClock.elapsedRealtime() );
        timer.start();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent msg ) {
        // The back key also empties the session pool and items before cancelling, unlike the back
        // icon.
        if ( keyCode == android.view.KeyEvent.KEYCODE_BACK ) {
            StudySession.getInstance().clearPool();
            StudySession.getInstance().clearItems();
            setResult( Activity.RESULT_CANCELED, null );
            finish();
            return true;
        }
        return super.onKeyDown( keyCode, msg );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // The menu key does the same as tapping the menu icon; API 15 and later use `callOnClick`,
        // which runs the listener without the click sound, and older versions use `performClick`.
        if ( keyCode == android.view.KeyEvent.KEYCODE_MENU ) {
            View iv = findViewById( R.id.ivMenu );
            if ( iv != null ) {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    iv.callOnClick();
                } else {
                    iv.performClick();
                }
            }
            return true;
        }
        return super.onKeyUp( keyCode, event );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hands this screen's speech engine to `SpeechHelper` each time the screen resumes.
        SpeechHelper.setEngine( voiceHelper );
    }

    /**
     * Updates the progress and counter labels; for example, with 20 words and `getLittleCount`
     * returning 5, the quiz label reads "15/20", or just "20" with no board.
     */
    private void refreshScoreViews() {
        String str = wordBoard != null
                   ? ( ( colRowSize - wordBoard.getLittleCount() ) + "/" )
                   : "";
        str += colRowSize;
        TextView tv;
        tv = findViewById( R.id.tvQuizCount );
        tv.setText( str );

        tv = findViewById( R.id.tvCorrect );
        tv.setText( String.valueOf( StudySession.getInstance().wrongCount ) );

        tv = findViewById( R.id.tvAcross );
        tv.setText( String.valueOf( StudySession.getInstance().skipCount ) );

        tv = findViewById( R.id.tvScore );
        tv.setText( String.valueOf( DictionaryManager.getInstance().getScoreValue() ) );
    }

    /**
     * Opens the popup menu unless one is already showing; it is rebuilt on every opening, so the
     * voice item's on/off label reflects the current flag.
     */
    private boolean showMenu( View v ) {
        if ( menuPopup != null && menuPopup.isShowing() ) {
            return true;
        }
        menuPopup = new MenuPopup( this, 1 );
        // Chosen ids go to `handleMenuItem`, which keys its cases on the same MNU constants added
        // here.
        menuPopup.setOnItemClickListener(
                ( view, itemId ) -> handleMenuItem(itemId) );
        menuPopup.addItem(
                0,
                MNU_ENG_VOICE_SWITCH,
                0,
                getString( R.string.game_engvoice_switch )+":"+getString( readVocab
                        ? R.string.on
                        : R.string.off ) );
        menuPopup.addItem(
                0,
                MNU_4X4,
                0,
                "4*4" );
        menuPopup.addItem( 0, MNU_4X5, 0, "4*5" );
        menuPopup.addItem( 0, MNU_4X6, 0, "4*6" );
        menuPopup.addItem( 0, MNU_4X7, 0, "4*7" );
        menuPopup.addItem( 2,
                MNU_README,
                0,
                R.string.readme );
        menuPopup.show( v );
        menuPopup.setPosition( 4 );
        return true;
    }

    /**
     * Runs before the screen becomes visible: it matches the layout to the current orientation,
     * fills the labels and applies the app typeface to the header labels and the timer.
     */
    @Override
    public void onStart() {
        super.onStart();
        applyOrientation( getResources().getConfiguration().orientation );
        refreshScoreViews();

        AppUtils.applyTypefaceToIds(
                this,
                false,
                new int[]{
                R.id.tvTestTitle,
                R.id.tvScore,
                R.id.tvQuizCount,
                R.id.tvCorrect,
                R.id.tvAcross } );
        AppUtils.applyTypefaceToViews(
                this,
                false,
                timer );
    }
}
