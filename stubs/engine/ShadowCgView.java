/*
 * Stand-in for the native engine library (cgenius-jni), which can't be had here: a Robolectric
 * shadow of CgView that answers its nine iface* methods. It is plain: no chess rules and no search;
 * pieces move where they are put, the computer plays the first piece that can step one rank ahead,
 * and the board is drawn as solid squares and discs. Everything it shows is computed from what it
 * was given.
 */
package engine;

import android.content.DialogInterface;

import com.telnetec.android.board.CgView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(CgView.class)
public class ShadowCgView extends ShadowSurfaceView {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	static final String BOARDS[] = {"4k3/8/8/8/8/8/4P3/4K3 w - - 0 1", "6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1",
			"4k3/8/8/8/8/8/8/R3K2R w KQ - 0 1"};
	static final String TAGS[] = {"Event", "Site", "Date", "Round", "White", "Black", "Result", "FEN"};
	static final List<String> RESULTS = Arrays.asList("*", "1-0", "0-1", "1/2-1/2");
	static final String CASTLING = "KQkq";
	static final int BOXES[] = {32, 16, 128, 64};
	static final int LIGHT[] = {0xfff0d9b5, 0xffeeeed2, 0xffdee3e6, 0xffe0e0e0};
	static final int DARK[] = {0xffb58863, 0xff769656, 0xff8ca2ad, 0xff909090};
	static final int BACK[] = {0xff000000, 0xff102040, 0xff404040, 0xff103010};
	static final Pattern TAG = Pattern.compile("\\[(\\w+) \"([^\"]*)\"\\]");
	static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;

	int width, height, size, display, options, level, players, result, dialogSettings;
	boolean landscape, black, startBlack, settingUp;
	char board[] = new char[64], start[];
	int boxes, moveNumber, setupFile, builtIn = -1, down = -1, selected = -1, lastFrom = -1, lastTo = -1;
	List<String> moves = new ArrayList<String>();
	int cursor;
	String header[] = {"", "", "", "", "", ""};
	String message = "", saved;
	int savedCursor, savedBuiltIn;
	String dbPath;
	List<String> games = new ArrayList<String>();
	int dbIndex = -1, dbSize, replaceIx;

	/**
	 * With an empty body here, Robolectric skips CgView's own static initializer, so none of its
	 * static setup runs under these tests.
	 */
	@Implementation
	protected static void __staticInitializer__() {}

	@Implementation
	protected synchronized int ifaceInitialize(int lang, byte resources[], int w, int h) {
		newGame(START);
		return 0;
	}

	@Implementation
	protected synchronized int[] ifaceLayoutTheDisplay(int shape, int w, int h, int minY, int maxW, int maxH, int maxY) {
		width = w;
		height = h;
		landscape = w > h;
		size = landscape ? h : w;
		return new int[] {landscape ? 1 : 0, 0, 0, size};
	}

	@Implementation
	protected synchronized int[] ifaceGetDisplayInfo(int shape, int parm) {
		if (shape == 0)
			return new int[] {flags(), games.size(), dbIndex, dbSize, dialogSettings};
		int p[] = new int[width * height];
		paint(p, 0, 0, width, height, BACK[display & 3], false);
		paint(p, landscape ? size + 8 : 8, landscape ? 8 : size + 8, width - 8, height - 8, black ? 0xff303030 : 0xffe8e8e8, false);
		int m = inset(), sq = (size - 2 * m) / 8, edge = sq / 16 + 1;
		if (m > 0)
			paint(p, 0, 0, size, size, 0xff6b4226, false);
		for (int s = 0; s < 64; s++) {
			int idx = s ^ turn(), x = m + (idx & 7) * sq, y = m + (idx >> 3) * sq;
			int c = ((s >> 3) + s) % 2 == 0 ? DARK[display >>> 24 & 3] : LIGHT[display >>> 24 & 3];
			if (s == selected)
				c = 0xffffff40;
			else if ((options & 256) == 0 && (s == lastFrom || s == lastTo))
				c = 0xff80c0ff;
			paint(p, x, y, x + sq, y + sq, c, false);
			int kind = "PNBRQK".indexOf(Character.toUpperCase(board[s]));
			if (kind < 0)
				continue;
			boolean disc = (display >> 16 & 7) == 1, white = Character.isUpperCase(board[s]);
			int r = sq * (4 + kind) / 24;
			x += sq / 2;
			y += sq / 2;
			paint(p, x - r, y - r, x + r, y + r, 0xff808080, disc);
			paint(p, x - r + edge, y - r + edge, x + r - edge, y + r - edge, white ? 0xfff8f8f8 : 0xff101010, disc);
		}
		return p;
	}

	@Implementation
	protected synchronized int ifacePenHandleUpDownMove(int action, int x, int y) {
		int m = inset(), sq = (size - 2 * m) / 8;
		int s = (sq <= 0 || x < m || y < m || x >= m + 8 * sq || y >= m + 8 * sq) ? -1 : ((y - m) / sq * 8 + (x - m) / sq) ^ turn();
		if (action == 1)
			down = s;
		if (action != 0)
			return 0;
		if (s < 0)
			return 16;
		if (settingUp) {
			if (down == s)
				board[s] = " PNBRQKpnbrqk".charAt(((" PNBRQKpnbrqk".indexOf(board[s])) + 1) % 13);
			else if (down >= 0) {
				board[s] = board[down];
				board[down] = ' ';
			}
			return 0;
		}
		if (down >= 0 && down != s && own(down))
			selected = down;
		if (selected >= 0 && !own(s)) {
			int from = selected;
			selected = -1;
			return userMove(name(from) + name(s));
		}
		selected = own(s) ? s : -1;
		return 0;
	}

	@Implementation
	protected synchronized int ifaceCommand(int id) {
		switch (id) {
		case 1: {
			String m = plainMove();
			return say(m == null ? "No hint" : "Hint: " + m);
		}
		case 2: computerMove(); return 0;
		case 3: return ask(6, display);
		case 5: case 6: case 8: case 9:
			cursor = id == 8 ? 0 : id == 9 ? moves.size() : Math.max(0, Math.min(moves.size(), cursor + (id == 5 ? -1 : 1)));
			position();
			return 1 << 17;
		case 7:
			builtIn = (builtIn + 1) % BOARDS.length;
			newGame(BOARDS[builtIn]);
			return 0;
		case 10: case 11: return ask(4, level << 24 | players << 16 | (id == 10 ? 1 : 0));
		case 12: return ask(3, moveNumber << 16 | boxes | setupFile);
		case 17: return say("Game copied");
		case 18: return ask(10, 0);
		case 19: return ask(17, 0);
		case 20: return ask(20, 0);
		case 21: return games.isEmpty() ? say("No games") : ask(19, 0);
		case 23: return ask(16, 0);
		case 24: return ask(15, 0);
		case 31:
			settingUp = false;
			setStart(fen(board, black));
			moves.clear();
			position();
			return 0;
		case 32:
			settingUp = false;
			loadPgn(saved);
			cursor = savedCursor;
			builtIn = savedBuiltIn;
			position();
			return 0;
		case 33: black = !black; return 0;
		case 34: Arrays.fill(board, ' '); return 0;
		case 35: board = placement(START); return 0;
		}
		return 0;
	}

	@Implementation
	protected synchronized int ifaceCommandData(int id, int data) {
		switch (id) {
		case 0: options = data; return 0;
		case 6: {
			int shift = data >> 8;
			display = display & ~(0xff << shift) | (data & 0xff) << shift;
			return 0;
		}
		case 1:
			if (data != YES)
				return reply();
			moves.remove(--cursor);
			position();
			return 0;
		case 2:
			moves.set(cursor - 1, moves.get(cursor - 1) + "qrbn".charAt(Math.max(0, data)));
			position();
			return afterUserMove();
		case 3:
			if (data < 0)
				return 0;
			saved = pgn();
			savedCursor = cursor;
			savedBuiltIn = builtIn;
			setupFile = data & 15;
			if (setupFile > 0) {
				builtIn = setupFile - 2;
				black = setStart(setupFile == 2 ? BOARDS[0] : START);
				board = start.clone();
			}
			moveNumber = data >> 16;
			boxes = data & 0xf0;
			settingUp = true;
			return 0;
		case 4: {
			int lv = data >>> 24;
			boolean changed = lv != level;
			level = lv;
			players = data >> 16 & 0xff;
			if ((data & 1) == 0)
				return changed ? ask(12, 0) : 0;
			Arrays.fill(header, "");
			result = 0;
			builtIn = -1;
			newGame(START);
			return players == 0 ? ask(5, 0) : 0;
		}
		case 5:
			if (data == NO)
				computerMove();
			return 0;
		case 11: return 1;
		case 16: {
			String g = pgn().trim();
			for (int i = 0; i < games.size(); i++)
				if (Arrays.equals(Arrays.copyOf(tags(games.get(i)), 6), Arrays.copyOf(tags(g), 6))) {
					replaceIx = i;
					return ask(22, 0);
				}
			games.add(g);
			return store("Game saved");
		}
		case 19:
			if (data < 0 || data >= games.size())
				return 0;
			dbIndex = data;
			return ask(11, 0);
		case 21:
			if (data != YES)
				return 0;
			games.clear();
			store(null);
			return ask(17, 0);
		case 22:
			if (data == YES)
				games.set(replaceIx, pgn().trim());
			else if (data == NO)
				games.add(pgn().trim());
			else
				return 0;
			return store("Game saved");
		case 23:
			if (data != YES || dbIndex < 0)
				return 0;
			games.remove(dbIndex);
			return store(null);
		}
		return 0;
	}

	@Implementation
	protected synchronized byte[] ifaceCommandGetStringData(int id, int i) {
		String s = "";
		switch (id) {
		case 0: s = display + " " + options + " " + level + " " + players + " " + cursor + " " + builtIn + "\n" + pgn(); break;
		case 1: s = message; break;
		case 2:
			for (String h : header)
				s += h + "\n";
			s += (char) (' ' + result);
			break;
		case 3: s = i >= 0 && i < games.size() ? games.get(i) : ""; break;
		case 4: s = "Level " + (level + 1); break;
		case 5: {
			String t[] = tags(i >= 0 && i < games.size() ? games.get(i) : "");
			s = t[4] + " - " + t[5] + " (" + t[6] + ")";
			break;
		}
		case 6: s = pgn(); break;
		}
		return s.getBytes();
	}

	@Implementation
	protected synchronized int ifaceCommandString(int id, byte data[]) {
		String s = new String(data).split("\0")[0];
		if (id == 1)
			return loadPgn(s);
		if (id == 3) {
			String l[] = (s + " ").split("\n");
			for (int n = 0; n < 6; n++)
				header[n] = n < l.length ? l[n] : "";
			result = l.length > 6 ? (l[6].charAt(0) - ' ') & 3 : 0;
		} else if (id == 0) {
			String l[] = s.split("\n", 2), v[] = l[0].split(" ");
			if (v.length < 6 || loadPgn(l[1]) != 0)
				return 0;
			display = Integer.parseInt(v[0]);
			options = Integer.parseInt(v[1]);
			level = Integer.parseInt(v[2]);
			players = Integer.parseInt(v[3]);
			cursor = Math.min(moves.size(), Integer.parseInt(v[4]));
			builtIn = Integer.parseInt(v[5]);
			position();
		}
		return 0;
	}

	@Implementation
	protected synchronized int ifaceCommandFileNameString(int id, String path) {
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(path)));
		} catch (Exception e) {
			return -1;
		}
		dbPath = path;
		dbSize = text.getBytes().length;
		dbIndex = -1;
		games.clear();
		for (String g : text.split("(?m)^(?=\\[Event )"))
			if (g.startsWith("[Event "))
				games.add(g.trim());
		return games.isEmpty() && text.trim().length() > 0 ? ask(21, 0) : 0;
	}

	private int flags() {
		return (black ? 1 : 0) | (settingUp ? 4 : 0) | (cursor < moves.size() ? 0x100 : 0) | (cursor > 0 ? 0x200 : 0)
				| (builtIn >= 0 ? 0x400 : 0) | 0x2000 | 0x4000;
	}

	private int ask(int dialog, int settings) {
		dialogSettings = settings;
		return dialog << 8;
	}

	private int say(String text) {
		message = text;
		return 1 << 16;
	}

	private int inset() {
		return (display >> 8 & 3) == 1 ? size / 24 : 0;
	}

	private int turn() {
		return (options & 16) != 0 ? 7 : 56;
	}

	/** Fills the rectangle, or the disc inside it, with colour c. */
	private void paint(int p[], int x0, int y0, int x1, int y1, int c, boolean disc) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int dx = 2 * x + 1 - x0 - x1, dy = 2 * y + 1 - y0 - y1;
				if (!disc || dx * dx + dy * dy <= (x1 - x0) * (x1 - x0))
					p[y * width + x] = c;
			}
	}

	private boolean own(int s) {
		return board[s] != ' ' && Character.isUpperCase(board[s]) != black;
	}

	private static String name(int s) {
		return "" + (char) ('a' + (s & 7)) + (char) ('1' + (s >> 3));
	}

	private static int square(String m, int at) {
		return m.charAt(at) - 'a' + (m.charAt(at + 1) - '1') * 8;
	}

	/** Sets the board to the start position followed by the moves before the cursor. */
	private void position() {
		board = start.clone();
		black = startBlack;
		lastFrom = lastTo = -1;
		for (int n = 0; n < cursor; n++, black = !black) {
			String m = moves.get(n);
			lastFrom = square(m, 0);
			lastTo = square(m, 2);
			board[lastTo] = m.length() > 4 ? (black ? m.charAt(4) : Character.toUpperCase(m.charAt(4))) : board[lastFrom];
			board[lastFrom] = ' ';
		}
	}

	private void newGame(String fen) {
		setStart(fen);
		moves.clear();
		position();
	}

	private void addMove(String m) {
		moves.subList(cursor, moves.size()).clear();
		moves.add(m);
		cursor++;
		position();
	}

	private int userMove(String m) {
		addMove(m);
		char p = board[lastTo];
		if ((p == 'P' && lastTo >= 56) || (p == 'p' && lastTo < 8))
			return ask(2, 0);
		return afterUserMove();
	}

	private int afterUserMove() {
		boolean white = Character.isUpperCase(board[lastTo]);
		for (int df = -1; df <= 1 && (options & 1024) != 0; df += 2) {
			int s = lastTo + (white ? 8 : -8) + df, f = (lastTo & 7) + df;
			if (f >= 0 && f < 8 && s >= 0 && s < 64 && board[s] == (white ? 'p' : 'P'))
				return ask(1, 0);
		}
		return reply();
	}

	private int reply() {
		if (players == 0)
			computerMove();
		return 0;
	}

	/** The first piece of the side to move, a1 to h8, whose square one rank ahead is empty. */
	private String plainMove() {
		for (int s = 0; s < 64; s++) {
			int t = s + (black ? -8 : 8);
			if (own(s) && t >= 0 && t < 64 && board[t] == ' ')
				return name(s) + name(t);
		}
		return null;
	}

	private void computerMove() {
		String m = plainMove();
		if (m != null)
			addMove(m);
	}

	private static char[] placement(String fen) {
		char b[] = new char[64];
		Arrays.fill(b, ' ');
		int s = 56;
		for (char c : fen.split(" ")[0].toCharArray()) {
			if (c == '/')
				s -= 16;
			else if (c <= '8')
				s += c - '0';
			else
				b[s++] = c;
		}
		return b;
	}

	/** Takes the game's start from a FEN; returns whether black moves first. */
	private boolean setStart(String fen) {
		String t[] = (fen + " w - - 0 1").split(" ");
		start = placement(fen);
		startBlack = t[1].equals("b");
		boxes = 0;
		for (int n = 0; n < 4; n++)
			boxes |= t[2].indexOf(CASTLING.charAt(n)) >= 0 ? BOXES[n] : 0;
		moveNumber = Integer.parseInt(t[5]);
		cursor = 0;
		return startBlack;
	}

	private String fen(char b[], boolean blackToMove) {
		StringBuilder f = new StringBuilder();
		for (int r = 7; r >= 0; r--) {
			int empty = 0;
			for (int s = r * 8; s < r * 8 + 8; s++) {
				if (b[s] == ' ')
					empty++;
				else {
					f.append(empty > 0 ? "" + empty : "").append(b[s]);
					empty = 0;
				}
			}
			f.append(empty > 0 ? "" + empty : "").append(r > 0 ? "/" : "");
		}
		f.append(blackToMove ? " b " : " w ");
		for (int n = 0; n < 4; n++)
			f.append((boxes & BOXES[n]) != 0 ? "" + CASTLING.charAt(n) : "");
		return f.append(boxes == 0 ? "-" : "").append(" - 0 ").append(moveNumber).toString();
	}

	private String pgn() {
		StringBuilder b = new StringBuilder();
		for (int n = 0; n < 7; n++)
			b.append('[').append(TAGS[n]).append(" \"").append(n < 6 ? header[n] : RESULTS.get(result)).append("\"]\n");
		String fen = fen(start, startBlack);
		if (!fen.equals(START))
			b.append("[FEN \"").append(fen).append("\"]\n");
		b.append('\n');
		int number = moveNumber;
		boolean side = startBlack;
		for (int n = 0; n < moves.size(); n++, side = !side) {
			if (!side)
				b.append(number).append(". ");
			else if (n == 0)
				b.append(number).append("... ");
			b.append(moves.get(n)).append(' ');
			number += side ? 1 : 0;
		}
		return b.append(RESULTS.get(result)).append('\n').toString();
	}

	/** The values of TAGS in a PGN text, "" where a tag is missing. */
	private static String[] tags(String text) {
		String v[] = {"", "", "", "", "", "", "*", ""};
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			int n = Arrays.asList(TAGS).indexOf(m.group(1));
			if (n >= 0)
				v[n] = m.group(2);
		}
		return v;
	}

	private int loadPgn(String text) {
		String t[] = tags(text);
		List<String> list = new ArrayList<String>();
		for (String token : TAG.matcher(text).replaceAll(" ").trim().split("\\s+")) {
			if (token.isEmpty() || token.endsWith(".") || RESULTS.contains(token))
				continue;
			if (!token.matches("[a-h][1-8][a-h][1-8][qrbn]?"))
				return say("Cannot read move " + token);
			list.add(token);
		}
		header = Arrays.copyOf(t, 6);
		result = Math.max(0, RESULTS.indexOf(t[6]));
		setStart(t[7].isEmpty() ? START : t[7]);
		moves = list;
		cursor = list.size();
		builtIn = -1;
		position();
		return 0;
	}

	/** Writes the games back to the database file and reads it again. */
	private int store(String done) {
		StringBuilder b = new StringBuilder();
		for (String g : games)
			b.append(g).append("\n\n");
		try {
			Files.write(Paths.get(dbPath), b.toString().getBytes());
		} catch (Exception e) {
			return say("Cannot write " + dbPath);
		}
		ifaceCommandFileNameString(0, dbPath);
		return done == null ? 0 : say(done);
	}
}
