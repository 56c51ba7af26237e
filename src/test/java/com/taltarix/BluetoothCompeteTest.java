package com.taltarix;

import static com.taltarix.GamesTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.view.View;

import com.dorratia.DictionaryManager;
import com.dorratia.R;

import network.NetworkStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Word Compete over Bluetooth: compete_activity's menu, BluetoothGameManager and the game's messages,
 * against a peer played by the test through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothCompeteTest.DeviceSocketShadow.class)
public class BluetoothCompeteTest {

    /**
     * On a device a closed socket's stream throws; the shadow's pipe would not, and the game's reader
     * thread would poll it for ever.
     */
    @Implements(BluetoothSocket.class)
    public static class DeviceSocketShadow extends ShadowBluetoothSocket {
        private volatile boolean closed;

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new FilterInputStream(super.getInputStream()) {
                @Override
                public int available() throws IOException {
                    if (closed) throw new IOException("socket closed");
                    return super.available();
                }
            };
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            closed = true;
            super.close();
        }
    }

    private ActivityController<compete_activity> game;
    private compete_activity a;
    private compete_draw_word board;
    private BluetoothDevice peer;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));

        game = start(compete_activity.class, R.string.test_method_5);
        a = game.get();
        board = a.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    private static Object manager() {
        try {
            Field f = BluetoothGameManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The menu's Bluetooth battle item, then item `which` of BluetoothGameManager's menu. */
    private void bluetoothMenu(int which) {
        a.findViewById(R.id.ivMenu).performClick();
        click(findShown(a.getString(R.string.bluetooth_compete)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.bluetooth_compete), shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(which);
        idle();
    }

    /** Everything the game has written to the peer so far. */
    private static String sent(BluetoothSocket socket) throws IOException {
        java.io.PipedInputStream sink = ((ShadowBluetoothSocket) org.robolectric.shadow.api.Shadow.extract(socket)).getOutputStreamSink();
        byte[] buf = new byte[sink.available()];
        int n = sink.read(buf, 0, buf.length);
        return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
    }

    /** One message from the peer; waits until the game's reader has handed it to the game. */
    private static void receive(BluetoothSocket socket, String message, java.util.function.BooleanSupplier handled) throws IOException {
        ShadowBluetoothSocket s = org.robolectric.shadow.api.Shadow.extract(socket);
        s.getInputStreamFeeder().write(message.getBytes(StandardCharsets.UTF_8));
        s.getInputStreamFeeder().flush();
        assertTrue("handled: " + message, waitFor(handled));
    }

    private List<CompeteCell> tiles() {
        return field(board, "tiles");
    }

    private String boardLetters() {
        StringBuilder sb = new StringBuilder();
        for (CompeteCell c : tiles()) sb.append(c.getLetter());
        return sb.toString();
    }

    /** Digits for the peer's '#' message: the tile indexes of a dictionary word on the board. */
    private String peerSelection(String[] word) {
        for (String key : DictionaryManager.getInstance().getKeys()) {
            if (key.length() < 3 || !key.matches("[a-z]+") || key.equals(word[0])) continue;
            StringBuilder digits = new StringBuilder();
            java.util.Set<Integer> taken = new java.util.HashSet<>();
            for (char ch : key.toCharArray())
                for (int i = 0; i < tiles().size(); i++)
                    if (!taken.contains(i) && tiles().get(i).getLetter() == ch) {
                        taken.add(i);
                        digits.append((char) ('0' + i));
                        break;
                    }
            if (digits.length() == key.length()) {
                word[0] = key;
                return digits.toString();
            }
        }
        return null;
    }

    private void playMyWord(String w) {
        waitFor(() -> { for (CompeteCell c : tiles()) if (c.isMoving()) return false; return true; });
        java.util.List<CompeteCell> free = new java.util.ArrayList<>(tiles());
        for (char ch : w.toCharArray())
            for (CompeteCell c : free)
                if (c.getLetter() == ch && c.getOwner() == CompeteCell.Owner.eNone) {
                    WordGamesTest.tapCell(board, c);
                    free.remove(c);
                    break;
                }
        assertEquals(w, board.getText());
        a.findViewById(R.id.btnNextQuiz).performClick();
        assertTrue(waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == View.GONE));
    }

    @Test
    public void hostSendsTheBoardAndBothPlayersWordsTravel() throws Exception {
        bluetoothMenu(1);
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.bluetooth_wait), shadowOf(wait).getTitle().toString());
        assertTrue(waitFor(() -> field(manager(), "serverThread") != null));
        BluetoothServerSocket server = field(field(manager(), "serverThread"), "serverSocket");

        // the paired phone connects: the host sends the new game, its own board
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer);
        assertTrue(waitFor(BluetoothGameManager::isConnected));
        String[] start = {""};
        assertTrue(waitFor(() -> (start[0] += sentQuietly(socket)).length() > 0));
        assertEquals("S5" + boardLetters(), start[0]);
        assertTrue(waitFor(() -> !wait.isShowing()));
        assertEquals(a.getString(R.string.bluetooth_game_start), ShadowToast.getTextOfLatestToast());
        assertTrue("the host plays first", board.isInputEnabled());

        // my word: each re-layout of the tray goes out as '#', the accepted word as 'E'
        String[] mine = new String[1];
        String digits = peerSelection(mine);
        playMyWord(mine[0]);
        String out = sent(socket);
        assertTrue(out, out.startsWith("#"));
        assertTrue(out, out.contains("#" + digits));
        assertTrue(out, out.endsWith("E" + com.dorratia.StudySession.getInstance().getItemInfo(
                DictionaryManager.getInstance().getDictionary().get(mine[0]))));
        assertFalse(board.isInputEnabled());
        for (char d : digits.toCharArray()) assertEquals(CompeteCell.Owner.eUser, tiles().get(d - '0').getOwner());

        // the peer's word: its selection arrives first, then 'E' settles it as the opponent's
        String[] theirs = {mine[0]};
        String theirDigits = peerSelection(theirs);
        receive(socket, "#" + theirDigits, () -> theirs[0].equals(board.getText()));
        receive(socket, "E", board::isInputEnabled);
        for (char d : theirDigits.toCharArray()) {
            CompeteCell cell = tiles().get(d - '0');
            assertTrue(cell.isLit() || cell.getOwner() == CompeteCell.Owner.eComputer);
        }
        assertEquals("2", text(a, R.id.tvQuizCount));

        // a peer's message is shown; when the peer leaves, the computer takes over
        receive(socket, "Mhello", () -> "hello".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        receive(socket, "Leave", () -> !BluetoothGameManager.isConnected());
        AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.opposite_leave), shadowOf(left).getTitle().toString());
        left.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(left.isShowing());
        assertTrue(board.isInputEnabled());
    }

    private static String sentQuietly(BluetoothSocket socket) {
        try {
            return sent(socket);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void joinAPairedPhoneTakeItsBoardAndLeave() throws Exception {
        bluetoothMenu(2);
        AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.bluetooth_opposite), shadowOf(devices).getTitle().toString());
        assertEquals("Peer phone", shadowOf(devices).getItems()[0].toString());
        shadowOf(devices).clickOnItem(0);
        idle();
        assertTrue(waitFor(BluetoothGameManager::isConnected));
        BluetoothSocket socket = field(field(manager(), "connectedThread"), "socket");

        // the host's new game: a 4x4 board with its letters, the host's turn first
        String letters = "catdogeggbookabc";
        receive(socket, "S4" + letters, () -> tiles().size() == 16 && boardLetters().equals(letters));
        assertFalse(board.isInputEnabled());
        String[] word = {"cat"};
        receive(socket, "#012", () -> "cat".equals(board.getText()));
        receive(socket, "En.貓", board::isInputEnabled);
        for (int i = 0; i < 3; i++) assertEquals(CompeteCell.Owner.eComputer, tiles().get(i).getOwner());
        assertTrue(com.dorratia.StudySession.getInstance().exportItems(true).contains("n.貓"));

        // the link drops on this side's turn, so this side dials the peer again
        a.sendBroadcast(new android.content.Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        idle();
        AlertDialog redial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.bluetooth_if_reconnect), shadowOf(redial).getTitle().toString());
        redial.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(waitFor(BluetoothGameManager::isConnected));
        assertNotSame(socket, socket = field(field(manager(), "connectedThread"), "socket"));

        playMyWord("dog");
        String out = sent(socket);
        assertTrue(out, out.contains("#345") && out.endsWith("En.狗"));

        // leaving: the peer is warned, then told
        a.findViewById(R.id.ivBack2Main).performClick();
        idle();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.quit_connecting), shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("M" + a.getString(R.string.opposite_may_leave) + "Leave", sent(socket));
        assertFalse(BluetoothGameManager.isConnected());
        assertTrue(a.isFinishing());
    }
}
