package com.elrotia.verbalchess;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*
Board representation used by this application.
A one-dimensional array is used to represent the board where a8 = 0 and h1 = 63.
Ranks are numbered 0 (rank 1) to 7 (rank 8), files 0 (a) to 7 (h).
Upper case pieces are white, lower case pieces are black, a space is an empty square.
 */
public class board_support {
    /**
     * Used as the is_black argument of the move generators and as the first index of can_castle.
     */
    private final int PIECE_IS_BLACK = 1, PIECE_IS_WHITE = 0;
    char[] board,
            can_move_to_squares; // Array to hold the list of legal squares the moving piece can move to.
    /**
     * [side][0] is king side, [side][1] queen side; entries are set to 1 from the FEN castling
     * field and cleared by process_move when a king or rook leaves its square.
     */
    private int[][] can_castle;
    private int possible_passant_square,
            is_white_move, // Side to move.  Set to 1 if the FEN string says white moves.
            moving_piece_square, // Square of the piece whose legal squares were generated last.
            san_info_to_square, // The next three fields are set by determine_if_castling_possible().
            san_info_from_square;
    private char san_info_piece;

    // Used in from_san_to_uci() to store data about the last good move.
    private int from_san_to_square,
            from_san_from_square;
    private char from_san_piece;

    List<one_move> moves; // The list of moves made.
    // Class to store a move.
    private class one_move {
        int from_square, // Square we're moving from.
                to_square, // Square we're moving to.
                promoted, // Is the pawn promoted?
                rook_from_square, // Original square of rook during castling.
                rook_to_square, // Destination square of rook during castling.
                possible_passant_square, // Square where a pawn could be captured en passant before this move.
                opposite_color_pawn_square; // Square of the pawn captured en passant by this move, else -1.
        char promote_char, // Character specifying piece to promote pawn to. I.e., Q, R, B, N
                from_piece, // The piece that moves.
                captured_piece; // A piece captured on the move.
        String san; // SAN string for this move.
        int[][] can_castle; // Castling rights before this move.

        /**
         * Other fields keep Java's defaults, 0 and '\0', until set or restored.
         */
        public one_move() {
            from_square = -1;
            to_square = -1;
        }

        // Store a move.
        // i = move number.
        public void save_one_move(Bundle b, String tag, int i) {
            // Keys are tag + "move" + index + field, e.g. tag "g" gives "gmove0from_square";
            // restore_one_move must use the same tag and index.
            b.putInt(tag + "move" + i + "from_square", from_square);
            b.putInt(tag + "move" + i + "to_square", to_square);
            b.putChar(tag + "move" + i + "from_piece", from_piece);
            b.putChar(tag + "move" + i + "captured_piece", captured_piece);
            b.putInt(tag + "move" + i + "promoted", promoted);
            b.putChar(tag + "move" + i + "promote_char", promote_char);
            b.putSerializable(tag + "move" + i + "can_castle", can_castle);
            b.putInt(tag + "move" + i + "rook_from_square", rook_from_square);
            b.putInt(tag + "move" + i + "rook_to_square", rook_to_square);
            b.putInt(tag + "move" + i + "possible_passant_square", possible_passant_square);
            b.putInt(tag + "move" + i + "opposite_color_pawn_square", opposite_color_pawn_square);
            b.putString(tag + "move" + i + "san", san);
        }

        // Restore a move.
        // i = move number.
        public void restore_one_move(Bundle b, String tag, int i) {
            from_square = b.getInt(tag + "move" + i + "from_square");
            to_square = b.getInt(tag + "move" + i + "to_square");
            from_piece = b.getChar(tag + "move" + i + "from_piece");
            captured_piece = b.getChar(tag + "move" + i + "captured_piece");
            promoted = b.getInt(tag + "move" + i + "promoted");
            promote_char = b.getChar(tag + "move" + i + "promote_char");
            can_castle = (int[][]) b.getSerializable(tag + "move" + i + "can_castle");
            rook_from_square = b.getInt(tag + "move" + i + "rook_from_square");
            rook_to_square = b.getInt(tag + "move" + i + "rook_to_square");
            possible_passant_square = b.getInt(tag + "move" + i + "possible_passant_square");
            opposite_color_pawn_square = b.getInt(tag + "move" + i + "opposite_color_pawn_square");
            san = b.getString(tag + "move" + i + "san");
        }
    }

    // Characters for pieces, files and the capture sign.  Can be replaced through set_mappings().
    String[] piece_character_mappings;
    String[] file_character_mappings;
    String capture_character_mapping;

    /**
     * Set the characters used for pieces, files and captures.
     *
     * @param pcm Piece characters, in the order R, N, B, Q, K.
     * @param fcm This is an array representing files. Index 0 represents a, 7 represents h.
     * @param ccm This maps to the character that represents capture.
     */
    public void set_mappings(String[] pcm, String[] fcm, String ccm) {
        piece_character_mappings = pcm;
        file_character_mappings = fcm;
        capture_character_mapping = ccm;
    }

    // Return reversed rank for specified square.
    public int get_rank_for_square(int square) {
        // Example: square 52 gives 7 - 6 = 1, which is rank 2 (e2).
        return 7 - (square / 8);
    }

    // Get file for specified square.
    public int get_file_for_square(int square) {
        return square % 8;
    }

    // Get piece at square.
    public char get_piece_at_square(int square) {
        return board[square];
    }

    // Store piece at square.
    public void set_piece_at_square(int square, char piece) {
        board[square] = piece;
    }

    // Return FEN string for board.
    public String board_to_fen() {
        // The piece placement is at most 64 characters plus 7 slashes, so 100 is enough.
        char[] temp = new char[100]; // Make sure it's big enough.
        int j = 0;
        int rank, file;
        int square;

        for (rank = 7; rank >= 0; rank--) {
            for (file = 0; file <= 7; file++) {
                square = get_square_number(rank, file);

                if (board[square] == ' ')
                {
                    temp[j] = '1';
                    j++;
                }
                else
                {
                    temp[j] = board[square];
                    j++;
                }
            }
            if (rank > 0)
            {
                temp[j] = '/';
                j++;
            }
        }
        // Empty squares are first written as '1', then runs are merged longest first; starting
        // with "11" would turn "1111" into "22". Only the piece placement field is returned.
        return ((new String(temp, 0, j)).replace("11111111", "8").replace("1111111", "7").replace("111111", "6").replace("11111", "5").replace("1111", "4").replace("111", "3").replace("11", "2"));
    }

    public board_support() {
        piece_character_mappings = new String[]{"R", "N", "B", "Q", "K"};
        file_character_mappings = new String[]{"a", "b", "c", "d", "e", "f", "g", "h"};
        capture_character_mapping = "x";
        board = new char[65];
        can_move_to_squares = new char[64];
        can_castle = new int[2][2];
        Arrays.fill(board, ' ');
        Arrays.fill(can_move_to_squares, '\0');
        can_castle[0][0] =
                can_castle[0][1] =
                        can_castle[1][0] =
                                can_castle[1][1] = 0;
        possible_passant_square = -1;
        is_white_move = 0;
        moving_piece_square = -1;
        moves = new ArrayList<one_move>();

        // Convert default board string into real board.
        fen_to_board_support("8/2Q2q2/1Q4q1/QQQQqqqq/1Q4q1/2Q2q2/8/8 w - - 0 1");
    }

    public void save_board_support(Bundle b, String tag) {
        b.putCharArray(tag + "board", board); // current board position
        b.putInt(tag + "possible_passant_square", possible_passant_square); // first possible passant square
        b.putInt(tag + "moving_piece_square", moving_piece_square);
        b.putCharArray(tag + "can_move_to_squares", can_move_to_squares);
        b.putInt(tag + "san_info_to_square", san_info_to_square);
        b.putInt(tag + "san_info_from_square", san_info_from_square);
        b.putChar(tag + "san_info_piece", san_info_piece);
        b.putSerializable(tag + "can_castle", can_castle);
        // Store moves.
        b.putInt(tag + "move_count", moves.size());
        int i = 0;
        Iterator<one_move> iterator = moves.iterator();
        while (iterator.hasNext()) { // there are more moves available
            one_move move = iterator.next();
            move.save_one_move(b, tag, i);
            i++;
        }
    }

    public void restore_board_support(Bundle b, String tag) {
        // getCharArray gives null for a missing key, so the bundle must come from
        // save_board_support with the same tag. The board is copied, as the bundle may still hold
        // the saving board's own array.
        board = b.getCharArray(tag + "board").clone();
        // -1 is the default here, meaning no en passant square and no selection.
        possible_passant_square = b.getInt(tag + "possible_passant_square", -1); // first possible passant square
        moving_piece_square = b.getInt(tag + "moving_piece_square", -1);
        can_move_to_squares = b.getCharArray(tag + "can_move_to_squares");
        san_info_to_square = b.getInt(tag + "san_info_to_square");
        san_info_from_square = b.getInt(tag + "san_info_from_square");
        san_info_piece = b.getChar(tag + "san_info_piece");
        can_castle = (int[][]) b.getSerializable(tag + "can_castle");

        // Load move list
        int move_count = b.getInt(tag + "move_count");
        moves = new ArrayList<one_move>();
        for (int i = 0; i < move_count; i++) { // there are more moves available
            one_move move = new one_move();
            move.restore_one_move(b, tag, i);
            moves.add(move);
        }
    }

    /**
     * Set up the board from a FEN string: piece placement, side to move, castling rights and en passant square.
     *
     * @param fen The position the caller wishes to set.
     *            I.e., The default FEN string:  8/2Q2q2/1Q4q1/QQQQqqqq/1Q4q1/2Q2q2/8/8 w - - 0 1
     */
    public void fen_to_board_support(String fen) {
        int rank = 7, file = 0, i, j;
        char c;
        for (i = 0; i < fen.length(); i++) {
            c = fen.charAt(i);
            // The break leaves i on that space, so the second loop below starts by moving j from 0
            // to 1.
            if (c == ' ') // we're done
                break;
            if (c == '/') {
                rank--;
                file = 0;
            } else {
                switch (c) {
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                        // A digit clears that many squares, so every square the FEN covers is
                        // rewritten.
                        j = c - '0';
                        for (; j > 0; --j) {
                            board[get_square_number(rank, file)] = ' ';
                            file++;
                        }
                        break;

                    case 'K':
                    case 'Q':
                    case 'R':
                    case 'B':
                    case 'N':
                    case 'P':
                    case 'k':
                    case 'q':
                    case 'r':
                    case 'b':
                    case 'n':
                    case 'p':
                        board[get_square_number(rank, file)] = c;
                        file++;
                        break;
                }
            }
        }
        // At this point we've read the board.
        // Set castling rights and possible en-passant square.
        int pep_file = -1, pep_rank = -1;

        j = 0; // Current category.  The space ending the board moves us to category 1.
        can_castle = new int[2][2]; // Only the rights this FEN names.
        for (; i < fen.length(); i++) {
            c = fen.charAt(i);
            if (c == ' ')
                j++;
            else {
                // Fields 4 and up, the move counters, match no case and are ignored.
                switch (j) {
                    case 0:
                        break; // We already did this.
                    case 1: // Whose move is it?
                        if (c == 'w')
                            is_white_move = 1;
                        break;
                    case 2: // Possible castles.
                        switch (c) {
                            case 'K':
                                can_castle[PIECE_IS_WHITE][0] = 1; // White can castle king side.
                                break;
                            case 'Q':
                                can_castle[PIECE_IS_WHITE][1] = 1; // White can castle queen side.
                                break;
                            case 'k':
                                can_castle[PIECE_IS_BLACK][0] = 1; // Black can castle king side.
                                break;
                            case 'q':
                                can_castle[PIECE_IS_BLACK][1] = 1; // Black can castle queen side.
                                break;
                        }
                        break;
                    case 3: // En-passant target square.
                        // Example "e3": file 4 and rank 2 give square 44. A '-' sets neither part,
                        // so no en passant square is kept.
                        if (c >= 'a' && c <= 'h') // It's a file.
                            pep_file = get_file_from_char(c);
                        else if (c >= '1' && c <= '8') // It's rank.
                            pep_rank = get_rank_from_char(c);
                        break;
                }
            }
        } // End of "for each character in FEN string"
        if (pep_file >= 0 && pep_rank >= 0) // An en-passant square of some kind.
        {
            possible_passant_square = get_square_number(pep_rank, pep_file);
        } else {
            possible_passant_square = -1;
        }
    }

    public int is_square_legal(int square) {
        // 1 for a destination in the last generated list, else 0.
        return can_move_to_squares[square];
    }

    /**
     * Fill can_move_to_squares with the legal destination squares of the piece on the given square.
     * @param square The square of the piece the user selected.
     * @return The number of legal moves, not counting castling.  0 if the piece can't move or the square is empty.
     */
    public int generate_list_of_legal_squares(int square) {
        moving_piece_square = square; // Keep track of this in instance variable.
        int retval = generate_possible_squares(square, can_move_to_squares);
        if (retval == 0)
            return 0;
        // The count returned is the one after moves leaving the own king in check are removed.
        // Castling squares added below are not counted.
        retval = scan_for_check_by_opposite_color(square, can_move_to_squares);
        // Check ability to castle.
        if (board[square] == 'k' || board[square] == 'K') {
            // san_info_to_square is overwritten by each successful call, so each mark is set
            // straight after its own call. Castling does its own check test through
            // is_king_in_check, so it is added after the filter above and not filtered by it.
            if (determine_if_castling_possible('k', (board[square] == 'K') ? 1 : 0) == 0) // O-O is possible.
                can_move_to_squares[san_info_to_square] = 1;
            if (determine_if_castling_possible('q', (board[square] == 'K') ? 1 : 0) == 0) // O-O-O possible.
                can_move_to_squares[san_info_to_square] = 1;
        }
        return retval;
    }

    // Get list of possible moves for king. Set char in table any king can move to.
    // Return count of moves king can make.
    private int possible_king_moves(int orig_square, char[] move_table, int is_black) {
        // King can move +/- ranks and files by one.
        final int[] mod_rank = {1, 1, 0, -1, -1, -1, 0, 1};
        final int[] mod_file = {0, 1, 1, 1, 0, -1, -1, -1};
        int i, rep = 0, rank, file;
        // A white mover (is_black 0) may land on 'a' to 'z', a black one on 'A' to 'Z'; ' ' is in
        // neither range. Kings fall in these ranges, so attack maps include the enemy king's
        // square, which is_king_in_check relies on.
        int lowest_capturable = (is_black == PIECE_IS_WHITE) ? 'a' : 'A'; // Lowest capturable character.
        int highest_capturable = (is_black == PIECE_IS_WHITE) ? 'z' : 'Z'; // Highest capturable character.
        int retval = 0; // Number of moves we can make.

        rank = get_rank_for_square(orig_square);
        file = get_file_for_square(orig_square);
        do {
            i = rank + mod_rank[rep];
            if (i < 0 || i > 7) {
                // continue in a do-while jumps to the while test, so rep has to be advanced first
                // or the same step would repeat forever.
                rep++;
                continue;
            }
            i = file + mod_file[rep];
            if (i < 0 || i > 7) {
                rep++;
                continue;
            }
            // If we arrive here, the square is on the board.
            i = get_square_number(rank + mod_rank[rep], file + mod_file[rep]);
            if (board[i] == ' ' || (board[i] >= lowest_capturable && board[i] <= highest_capturable)) // Square is empty or capturable.
            {
                move_table[get_square_number(rank + mod_rank[rep], file + mod_file[rep])] = 1;
                retval++;
            }
            rep++;
        }
        while (rep < mod_rank.length);
        return retval;
    }

    // Get list of possible moves for knight. Set char in table any knight can move to.
    // Return count of moves knight can make.
    private int possible_knight_moves(int orig_square, char[] move_table, int is_black) {
        // Knight moves in an L shape, up to eight squares.
        final int[] mod_rank = {2, 1, -1, -2, -2, -1, 1, 2};
        final int[] mod_file = {1, 2, 2, 1, -1, -2, -2, -1};
        int i, rep = 0, rank, file;
        int lowest_capturable = (is_black == PIECE_IS_WHITE) ? 'a' : 'A'; // Lowest capturable character.
        int highest_capturable = (is_black == PIECE_IS_WHITE) ? 'z' : 'Z'; // Highest capturable character.
        int retval = 0; // Number of moves we can make.

        rank = get_rank_for_square(orig_square);
        file = get_file_for_square(orig_square);
        do {
            i = rank + mod_rank[rep];
            // As in possible_king_moves, rep must be advanced before each continue.
            if (i < 0 || i > 7) {
                rep++;
                continue;
            }
            i = file + mod_file[rep];
            if (i < 0 || i > 7) {
                rep++;
                continue;
            }
            // If we arrive here, the square is on the board.
            i = get_square_number(rank + mod_rank[rep], file + mod_file[rep]);
            if (board[i] == ' ' || (board[i] >= lowest_capturable && board[i] <= highest_capturable)) // Square is empty or capturable.
            {
                move_table[get_square_number(rank + mod_rank[rep], file + mod_file[rep])] = 1;
                retval++;
            }
            rep++;
        }
        while (rep < mod_rank.length);
        return retval;
    }

    // Get list of possible moves for bishop. Set char in table any bishop can move to.
    // Return count of moves bishop can make.
    private int possible_bishop_moves(int orig_square, char[] move_table, int is_black) {
        int lowest_capturable = (is_black == PIECE_IS_WHITE) ? 'a' : 'A'; // Lowest capturable character.
        int highest_capturable = (is_black == PIECE_IS_WHITE) ? 'z' : 'Z'; // Highest capturable character.
        int rank, file;
        int i, cur_rank, cur_file, rank_step, file_step;
        char c; // Current square character.
        int retval = 0; // Number of moves we can make.

        rank = get_rank_for_square(orig_square);
        file = get_file_for_square(orig_square);
        for (i = 0; i < 4; i++) // Four diagonals.
        {
            rank_step = file_step = 0;
            switch (i) {
                case 0: // Down and to the left.
                    rank_step = -1;
                    file_step = -1;
                    break;
                case 1: // Down and to the right.
                    rank_step = -1;
                    file_step = 1;
                    break;
                case 2: // Up and to the left.
                    rank_step = 1;
                    file_step = -1;
                    break;
                case 3: // Up and to the right.
                    rank_step = 1;
                    file_step = 1;
                    break;
            }
            cur_rank = rank + rank_step;
            cur_file = file + file_step;
            do {
                // Are we in range to make any possible moves?
                if (cur_rank < 0 || cur_rank > 7 || cur_file < 0 || cur_file > 7) // No.
                    break;
                // If we arrive here, we're not at the end yet.
                c = board[get_square_number(cur_rank, cur_file)];
                // A ray stops at the first occupied square. An enemy piece there is included, an
                // own piece is not.
                if (c == ' ') // The square is empty.
                {
                    move_table[get_square_number(cur_rank, cur_file)] = 1;
                    retval++;
                }
                else if (c >= lowest_capturable && c <= highest_capturable) // square is capturable.
                {
                    move_table[get_square_number(cur_rank, cur_file)] = 1;
                    retval++;
                    break;
                }
                else // We can't go any further.
                {
                    break;
                }
                cur_rank += rank_step;
                cur_file += file_step;
            }
            while (true);
        }
        return retval;
    }

    // Get list of possible moves for rook. Set char in table any rook can move to.
    // Return count of moves rook can make.
    private int possible_rook_moves(int orig_square, char[] move_table, int is_black) {
        int lowest_capturable = (is_black == PIECE_IS_WHITE) ? 'a' : 'A'; // Lowest capturable character.
        int highest_capturable = (is_black == PIECE_IS_WHITE) ? 'z' : 'Z'; // Highest capturable character.
        int rank, file;
        int i, cur_rank, cur_file, rank_step, file_step;
        char c;  // Current square character.
        int retval = 0; // Number of moves we can make.

        rank = get_rank_for_square(orig_square);
        file = get_file_for_square(orig_square);
        for (i = 0; i < 4; i++) // Four directions.
        {
            rank_step = file_step = 0;
            switch (i) {
                case 0: // Down.
                    rank_step = -1;
                    break;
                case 1: // Up.
                    rank_step = 1;
                    break;
                case 2: // Going left.
                    file_step = -1;
                    break;
                case 3: // To the right.
                    file_step = 1;
                    break;
            }
            cur_rank = rank + rank_step;
            cur_file = file + file_step;
            // Loop until we reach whatever the limit is.
            do {
                // Are we in range for a possible move?
                if (cur_rank < 0 || cur_rank > 7 || cur_file < 0 || cur_file > 7) // No.
                    break;
                // If we arrive here, we're not at the end yet.
                c = board[get_square_number(cur_rank, cur_file)];
                if (c == ' ') // The square is empty.
                {
                    move_table[get_square_number(cur_rank, cur_file)] = 1;
                    retval++;
                }
                else if (c >= lowest_capturable && c <= highest_capturable) // square is capturable.
                {
                    move_table[get_square_number(cur_rank, cur_file)] = 1;
                    retval++;
                    break;
                }
                else // We can't go any further.
                {
                    break;
                }
                cur_rank += rank_step;
                cur_file += file_step;
            }
            while (true);
        }
        return retval;
    }

    // Get list of possible moves for pawn. Set char in table any pawn can move to.
    // Return count of moves pawn can make.
    // If we are to consider en-passant, set allow_en_passant to 1, else 0 for an attack map, where
    // an empty diagonal square counts as attacked too.
    private int possible_pawn_moves(int orig_square, char[] move_table, int is_black, int allow_en_passant) {
        int lowest_capturable = (is_black == PIECE_IS_WHITE) ? 'a' : 'A'; // Lowest capturable character.
        int highest_capturable = (is_black == PIECE_IS_WHITE) ? 'z' : 'Z'; // Highest capturable character.
        int rank, file;
        int rank_direction; // Direction in which pawn moves.
        int i;
        char c; // Current square contents.
        int retval = 0; // Number of moves we can make.

        rank = get_rank_for_square(orig_square);
        file = get_file_for_square(orig_square);
        // White pawns move toward higher rank numbers, black toward lower. The forward square is
        // computed without an edge check, so the pawn must not stand on its last rank, where the
        // index would leave 0 to 63.
        rank_direction = 1;
        if (is_black == PIECE_IS_BLACK)
            rank_direction = -1;

        // Forward one square.
        i = get_square_number(rank + rank_direction, file);
        c = board[i];
        if (c == ' ') {
            move_table[i] = 1;
            if (is_black == PIECE_IS_WHITE) // White.
            {
                // The double step needs both squares ahead empty and is only tried after the
                // single step succeeded. Example: e2 (52) may go to 44 and 36.
                if (rank == 1 && board[get_square_number(rank + 2, file)] == ' ') {
                    move_table[get_square_number(rank + 2, file)] = 1;
                    retval = 2;
                } else
                    retval = 1;
            } else // Black.
            {
                // If black pawn can move two squares, that move is to rank 5.
                if (rank == 6 && board[get_square_number(rank - 2, file)] == ' ') {
                    move_table[get_square_number(rank - 2, file)] = 1;
                    retval = 2;
                } else
                    retval = 1;
            }
        } else // The pawn is blocked.
        {
            retval = 0;
        }
        // Captures. Forward and to the left.
        if (file > 0) // There is a square forward and to the left.
        {
            i = get_square_number(rank + rank_direction, file - 1);
            // There is a capture if the square holds a piece of the opposite color or is the en passant square.
            c = board[get_square_number(rank + rank_direction, file - 1)];
            // With allow_en_passant 1 the en passant square counts as a capture even though it is
            // empty; with 0 every empty diagonal square counts, as the pawn attacks it.
            if ((allow_en_passant == 1 ? i == possible_passant_square : c == ' ') || (c >= lowest_capturable && c <= highest_capturable)) {
                move_table[i] = 1;
                retval++;
            }
        }
        // Forward and to the right.
        if (file < 7) // There's a square.
        {
            i = get_square_number(rank + rank_direction, file + 1);
            c = board[get_square_number(rank + rank_direction, file + 1)];
            if ((allow_en_passant == 1 ? i == possible_passant_square : c == ' ') || (c >= lowest_capturable && c <= highest_capturable)) {
                move_table[i] = 1;
                retval++;
            }
        }
        return retval;
    }

    /**
     * Allow only the listed moves that start on the selected square.
     * @param move_from is the square the user selected.
     * @param opposing_moves_from origin squares of the allowed moves.
     * @param opposing_moves_to destination squares of the allowed moves.
     */
    public void opening_force_legal_squares(int move_from, int[] opposing_moves_from, int[] opposing_moves_to) {
        int i;

        // Erase the board and then only let the proper position be legal.
        for (i = 0; i < 64; i++)
            can_move_to_squares[i] = 0;
        // opposing_moves_from and opposing_moves_to are read in pairs by index, so from must be at
        // least as long as to.
        for (i = 0; i < opposing_moves_to.length; i++)
            if (move_from == opposing_moves_from[i])
                can_move_to_squares[opposing_moves_to[i]] = 1;
    }

    /**
     * Generates all possible moves for a particular piece.
     * @param square return the possible moves for the desired piece
     * @return Number of moves we can make.
     */
    private int generate_possible_squares(int square, char[] move_table) {
        int i, retval = 0;

        // Initialize table to zeroes.
        for (i = 0; i < 64; i++)
            move_table[i] = 0;
        // Get all the possible positions based on the piece selected and its location
        switch (board[square]) {
            case 'K':
                return possible_king_moves(square, move_table, PIECE_IS_WHITE);
            // Bishop and rook rays never share a square, so the two counts add without double
            // counting.
            case 'Q': // Black and white queens are same as bishop + rook.
            case 'B':
                retval = possible_bishop_moves(square, move_table, PIECE_IS_WHITE);
                if (board[square] == 'Q')
                    return possible_rook_moves(square, move_table, PIECE_IS_WHITE) + retval;
                return retval;
            case 'R':
                return possible_rook_moves(square, move_table, PIECE_IS_WHITE);
            case 'N':
                return possible_knight_moves(square, move_table, PIECE_IS_WHITE);
            case 'P':
                return possible_pawn_moves(square, move_table, PIECE_IS_WHITE, 1);
            case 'k':
                return possible_king_moves(square, move_table, PIECE_IS_BLACK);
            case 'q':
                return possible_rook_moves(square, move_table, PIECE_IS_BLACK) + possible_bishop_moves(square, move_table, PIECE_IS_BLACK);
            case 'b':
                return possible_bishop_moves(square, move_table, PIECE_IS_BLACK);
            case 'r':
                return possible_rook_moves(square, move_table, PIECE_IS_BLACK);
            case 'n':
                return possible_knight_moves(square, move_table, PIECE_IS_BLACK);
            case 'p':
                return possible_pawn_moves(square, move_table, PIECE_IS_BLACK, 1);
            // Any other character, including ' ', leaves the table all zero and returns 0.
            default: // Empty square.
                return retval;
        }
    }

    // Return square number king is on, 0 if not found.
    public int king_on_square(char king_piece) {
        int i = 0;

        for (; i < 64; i++) {
            if (board[i] == king_piece) {
                return i;
            }
        }
        // 0 is also a8, so a king on a8 and no king give the same result.
        return 0;
    }

    // See if a king is in check.
    // castle_turn: 0 checks only the king square, 1 also the two squares to its right (king side castling),
    // 2 also the two squares to its left (queen side castling).
    public int is_king_in_check(int king_square, int castle_turn) {
        // Attack map shared by all enemy pieces. The generators only set entries, so the map grows
        // as the loop runs and one test after each piece is enough.
        char[] attacked_squares = new char[64]; // Squares attacked by the opposite color.
        int i;   // Loop index;
        int start_castle_square, end_castle_square; // Range of squares that must not be attacked.

        if (castle_turn == 0)
        {
            start_castle_square = king_square;
            end_castle_square = king_square;
        } else {
            // Example for a white king on e1 (60): case 1 tests 60 to 62 (e1, f1, g1), case 2
            // tests 58 to 60 (c1, d1, e1).
            switch (castle_turn) {
                case 1:
                    start_castle_square = king_square;
                    end_castle_square = king_square + 2;
                    break;
                case 2:
                    start_castle_square = king_square - 2;
                    end_castle_square = king_square;
                    break;
                default:
                    start_castle_square = 0;
                    end_castle_square = 0;
                    break;
            }
        }
        // The side is taken from the piece on king_square. Anything but 'K' there is scanned as a
        // black king.
        int white_king = (board[king_square] == 'K') ? 1 : 0; // Does white king require scan.
        // Now find the opposite colored pieces and see if they can attack the king.
        for (i = 0; i < 64; i++) {
            if (board[i] == ' ')
                continue;
            if (white_king == 1 && 'A' <= board[i] && board[i] <= 'Z')
                continue;
            if (white_king == 0 && 'a' <= board[i] && board[i] <= 'z')
                continue;
            // Generate all the moves of this opposite colored piece.  If any are over the king, he's in check.
            switch (board[i]) {
                case 'K':
                    possible_king_moves(i, attacked_squares, PIECE_IS_WHITE);
                    break;
                case 'Q':
                case 'B':
                    possible_bishop_moves(i, attacked_squares, PIECE_IS_WHITE);
                    if (board[i] == 'B')
                        break;
                    // No "break" here because we want rook moves to be generated for queen.
                case 'R':
                    possible_rook_moves(i, attacked_squares, PIECE_IS_WHITE);
                    break;
                case 'N':
                    possible_knight_moves(i, attacked_squares, PIECE_IS_WHITE);
                    break;
                case 'P':
                    // allow_en_passant is 0, so the current en passant square is not marked as
                    // attacked, but empty diagonal squares are.
                    possible_pawn_moves(i, attacked_squares, PIECE_IS_WHITE, 0);
                    break;
                case 'k':
                    possible_king_moves(i, attacked_squares, PIECE_IS_BLACK);
                    break;
                case 'q':
                case 'b':
                    possible_bishop_moves(i, attacked_squares, PIECE_IS_BLACK);
                    if (board[i] == 'b')
                        break;
                    // No "break" here because we want rook moves to be generated for queen.
                case 'r':
                    possible_rook_moves(i, attacked_squares, PIECE_IS_BLACK);
                    break;
                case 'n':
                    possible_knight_moves(i, attacked_squares, PIECE_IS_BLACK);
                    break;
                case 'p':
                    possible_pawn_moves(i, attacked_squares, PIECE_IS_BLACK, 0);
                    break;
            }
            // If the attacked squares overlap the king range, he's in check.
            for (int j = start_castle_square; j <= end_castle_square; j++)
            {
                if (attacked_squares[j] == 1)
                    return 1;
            }
        }
        return 0; // If we got here, the king is definitely not in check.
    }

    // Scan for a check for a given move.  Move the piece in question, check for a check (no pun intended).
    // Return 1 if the moving side's king is in check after the move.
    int scan_one_move_for_check(int from_square, int to_square) {
        char saved[] = new char[64];
        int i;
        for (i = 0; i < 64; i++) // Back up board.
            saved[i] = board[i];
        char moving_piece = board[from_square];
        int is_black_moving = (moving_piece >= 'a' && moving_piece <= 'z') ? 1 : 0;
        int king_square;

        // Actually move piece.
        board[from_square] = ' ';
        // Find king square.
        for (king_square = 0; king_square < 64; king_square++)
            if ((is_black_moving == 0 && board[king_square] == 'K') || (is_black_moving == 1 && board[king_square] == 'k'))
                break; // Found it.
        if (king_square == 64) // Not found.
            king_square = 0;
        board[to_square] = moving_piece;
        // Check for check.
        int retval = is_king_in_check(king_square, 0);
        // Restore board position.
        for (i = 0; i < 64; i++)
            board[i] = saved[i];
        return retval;
    }

    // Remove any move from move_table that puts the moving piece's side into check.
    int scan_for_check_by_opposite_color(int square, char[] move_table) {
        char[] backup = new char[64];
        int i, j, possible_moves = 0, king = 0;

        for (i = 0; i < 64; i++) // Back up board.
            backup[i] = board[i];
        // Take piece from board.
        char c = board[square];
        int square_is_king = (c == 'k' || c == 'K') ? 1 : 0; // Is square we're testing the king itself?
        int is_black_moving = (c >= 'a' && c <= 'z') ? 1 : 0;

        // The piece is lifted from its origin so it can't block a line to its own king, then set
        // on each target in turn.
        board[square] = ' ';
        // Find king square if we haven't found it already.
        if (square_is_king == 0) {
            for (i = 0; i < 64; i++) {
                if ((is_black_moving == 0 && board[i] == 'K') || (is_black_moving == 1 && board[i] == 'k')) {
                    king = i;
                    break; // Found it.
                }
            }
        }
        for (i = 0; i < 64; i++) {
            if (move_table[i] == 0) // Can't even move there.
                continue;
            // Preserve board position.
            char temp = board[i]; // Temporary backup in case it's an opposite colored piece, or the king, or nothing.
            board[i] = c;
            if (is_king_in_check(square_is_king == 1 ? i : king, 0) == 1) // In check.
            {
                move_table[i] = 0;
            } else // We can make this move.
            {
                possible_moves++;
            }
            // Restore board position.
            board[i] = temp;
        }
        // Restore board.
        for (j = 0; j < 64; j++)
            board[j] = backup[j];
        return possible_moves;
    }

    // Take an ASCII UCI chess move, i.e. g1f3 and return the SAN designation, i.e., Nf3.
    // Assumes no bad syntax.
    String from_uci_to_san(String move) {
        int from_square = get_square_out_of_uci(move, 0);
        return from_squares_to_san(from_square, get_square_out_of_uci(move, 1), get_promote_out_of_uci(move));
    }

    // Here's the "basic" SAN algorithm:
    // Scan the board for other pieces of the same type that can legally move to the destination square.
    // Kings and pawns are never disambiguated.
    // If none of the candidates share the file of the moving piece, add the file.
    // Otherwise, if none share the rank, add the rank.
    // Otherwise add both file and rank.
    String from_squares_to_san(int from_square, int to_square, char promote_char) {
        int[] candidates = new int[16];
        // A local table, so checking the other candidates leaves can_move_to_squares and the
        // user's selection untouched.
        char[] move_table = new char[64];
        // At most six characters are written: a piece with file and rank disambiguation and a
        // capture, as in Qd1xd2, or a pawn capture with promotion, as in exd8=Q.
        char[] san = new char[10];
        int csc; // Move candidate square counter.
        int san_counter; // Counter for san characters to use.
        char c1; // Current SAN character.
        char piece_moved = board[from_square]; // Piece we moved.
        char final_square_piece = board[to_square]; // The piece in the final square.
        int rank, file;
        int final_square_rank, final_square_file; // Convenience variables.
        int pawn_capture = 0; // Set to 1 if we are capturing with a pawn.

        // We could be castling.
        int original_square_rank = get_rank_for_square(from_square);
        int original_square_file = get_file_for_square(from_square);
        final_square_rank = get_rank_for_square(to_square);
        final_square_file = get_file_for_square(to_square);
        // Castling is recognised by a king leaving e1 or e8 for the g or c file, the same test
        // process_move uses.
        if (original_square_file == 4 && ((piece_moved == 'K' && original_square_rank == 0) || (piece_moved == 'k' && original_square_rank == 7))) // Possible castling.
        {
            if (final_square_file == 6)
                return "O-O";
            if (final_square_file == 2)
                return "O-O-O";
        }
        int disamb_file = 1, disamb_rank = 1; // 1 if the file, or the rank, alone tells the moving piece apart.
        int candidate_count = 0;
        // Kings and pawns skip this search, so candidate_count stays 0 for them.
        if (piece_moved != 'k' && piece_moved != 'K' && piece_moved != 'p' && piece_moved != 'P') {
            for (csc = 0; csc < 64; csc++) {
                if (csc == from_square)
                    continue; // We already know about this square.
                if (board[csc] != piece_moved)
                    continue; // Must be the same piece type.
                // Another piece of the same type.  It is only a candidate if it can legally move to the destination square.
                if (generate_possible_squares(csc, move_table) == 0 || move_table[to_square] == 0 || scan_one_move_for_check(csc, to_square) == 1)
                    continue;
                candidates[candidate_count] = csc;
                candidate_count++;
            }
            // When we arrive here, we know if there are any move candidates for this piece type.
            if (candidate_count >= 1) {
                disamb_file = disamb_rank = 1;
                for (csc = 0; csc < candidate_count; csc++) {
                    rank = get_rank_for_square(candidates[csc]); // Rank for this candidate.
                    file = get_file_for_square(candidates[csc]);
                    if (rank == original_square_rank)
                        disamb_rank = 0;
                    if (file == original_square_file)
                        disamb_file = 0;
                }
            }
        }
        // At this point we can start writing the SAN string.
        san_counter = 0;
        // SAN is built from ASCII letters here. The mapping arrays set by set_mappings are not
        // read in this method.
        switch (piece_moved)
        {
            case 'p':
            case 'P':
                // An empty destination equal to the en passant square is still a capture. So this
                // must run while possible_passant_square holds the value from before the move.
                if (final_square_piece != ' ' || possible_passant_square == to_square) // PAWN CAPTURE
                {
                    pawn_capture = 1;
                    san[san_counter++] = get_char_from_file(original_square_file); // A pawn capture starts with the file of origin.
                } else
                    // Non capturing pawn and no disambiguation needed.
                {
                    pawn_capture = 0;
                }
                break;
            default: // It's one of the other characters.
                c1 = piece_moved;
                if (c1 >= 'a' && c1 <= 'z') // It's lower case.
                    c1 = (char) ('A' - 'a' + c1);
                san[san_counter++] = c1;
                break;
        }
        // Disambiguation characters.
        if (candidate_count >= 1) {
            if (disamb_file == 1) {
                c1 = get_char_from_file(original_square_file);
                san[san_counter++] = c1;
            } else if (disamb_rank == 1) {
                c1 = get_char_from_rank(original_square_rank);
                san[san_counter++] = c1;
            } else {
                c1 = get_char_from_file(original_square_file);
                san[san_counter++] = c1;
                c1 = get_char_from_rank(original_square_rank);
                san[san_counter++] = c1;
            }
        }
        // The capture character.
        if (final_square_piece != ' ' || pawn_capture == 1) {
            c1 = 'x';
            san[san_counter++] = c1;
        }
        // The final square characters.
        c1 = get_char_from_file(final_square_file);
        san[san_counter++] = c1;
        c1 = get_char_from_rank(final_square_rank);
        san[san_counter++] = c1;
        // If we're promoting, we have to add those last two characters.
        if ((piece_moved == 'p' && final_square_rank == 0) || (piece_moved == 'P' && final_square_rank == 7)) {
            san[san_counter++] = '=';
            switch (promote_char) {
                case 'N':
                case 'n':
                    san[san_counter++] = 'N';
                    break;
                case 'B':
                case 'b':
                    san[san_counter++] = 'B';
                    break;
                case 'R':
                case 'r':
                    san[san_counter++] = 'R';
                    break;
                default: // Anything else promotes to a queen.
                case 'Q':
                case 'q':
                    san[san_counter++] = 'Q';
                    break;
            }
        }
        return new String(san, 0, san_counter);
    }

    // This function determines if castling is possible. 0 = yes, non zero = error.
    // is_white_castle is 1 for white, 0 for black.
    // If return value is 0, then san_info_to_square, san_info_from_square and san_info_piece are set
    // with the castle destination square, original king square and king piece respectively.
    int determine_if_castling_possible(char castle_type, int is_white_castle) {
        int i, king_square, rook_square;
        char king_char, rook_char;
        int castle_rank;
        int castle_to_square; // The square we want the king to go to.
        int rook_file;

        castle_rank = (is_white_castle == 1) ? 0 : 7;
        rook_char = 'r';
        king_char = 'k';
        if (castle_type == 'k') // Castle king side.
        {
            castle_to_square = get_square_number(castle_rank, 6);
            // rook_file holds a file, 7 for h or 0 for a. It is turned into a square on
            // castle_rank below.
            rook_file = 7;
        } else {
            // Queen side castle.
            castle_to_square = get_square_number(castle_rank, 2);
            rook_file = 0;
        }
        king_square = get_square_number(castle_rank, 4);
        rook_square = get_square_number(castle_rank, rook_file);
        // The right to castle this side was withheld by the FEN or lost by a king or rook move.
        if (can_castle[is_white_castle == 1 ? PIECE_IS_WHITE : PIECE_IS_BLACK][castle_type == 'k' ? 0 : 1] == 0)
            return 5;
        // Make sure the king is on its original square.
        if ((castle_rank == 7 && board[king_square] != king_char) || (castle_rank == 0 && board[king_square] != king_char - 32)) // Lower case king is black, upper is white.
        {
            // The white or black king is not on e1/8.
            return 2;
        }
        if ((castle_rank == 7 && board[rook_square] != rook_char) || (castle_rank == 0 && board[rook_square] != rook_char - 32)) // Ditto.
        {
            // The rook that we think should be on a1, a8, h1 or h8 is not there.
            return 3;
        }
        // Now make sure the squares between king and rook are empty:
        if (rook_file > 4) // King side.
        {
            // Example, white king side: king on 60, rook on 63, so 61 and 62 must be empty. Queen
            // side checks 59, 58 and 57.
            for (i = king_square + 1; i < rook_square; i++) {
                if (board[i] != ' ')
                    return 1;
            }
        } else {
            for (i = king_square - 1; i > rook_square; i--) {
                if (board[i] != ' ')
                    return 1;
            }
        }
        // Is the king in check or passing through check?
        if (is_king_in_check(king_square, (castle_type == 'k') ? 1 : 2) != 0) // Yes.
        {
            return 4;
        }
        // It's a legal move.  Set info then return 0 which says it's ok to castle.
        san_info_to_square = castle_to_square;
        san_info_from_square = king_square;
        san_info_piece = board[king_square];
        return 0;
    }

    // Take SAN character move and test to see if it's valid.
    // Return 0 if the move is valid, else return non-zero, indicating an error.
    // white_move is 1 if it's white's move, 0 if black's.
    // If the return value is 0, from_san_to_square, from_san_from_square and from_san_piece are set.
    /* Errors
            0 = no error
            1 = something missing from the move (castling: path not empty)
            2 = capture character not directly left of the destination square (castling: king not on its square)
            3 = capture character at position 0 (castling: rook not on its square)
            4 = castling: king in check or passing through check
            5 = no rank digit in the destination square (castling: no right to castle that side)
            6 = no file letter in the destination square
            7 = pawn capture character misplaced
            8 = illegal piece specified
            10 = no one of this type can move to this square legally
            16 = pawn file character out of range
            17 = pawn origin rank off the board
            18 = no valid disambiguation
            100 = ambiguous move
    */
    int from_san(String san_move, int white_move) {
        char[] san_string = san_move.toCharArray();
        int symbol; // The symbol the system detects when reading .san_string.
        int destination_square_rank, destination_square_file;

        // Scan string for symbols.
        int promote_position = 0, check_symbol_position = 0, capture_position = 0;
        // Each scan keeps the last position of its symbol. 0 doubles as not found, which works
        // because none of these symbols can open a valid move.
        for (symbol = 0; symbol < san_string.length; symbol++) {
            if (san_string[symbol] == '+' || san_string[symbol] == '#')
                check_symbol_position = symbol;
            else if (san_string[symbol] == '=')
                promote_position = symbol;
            else if (san_string[symbol] == 'x')
                capture_position = symbol;
        }

        // Try for castle first.
        if (san_string.length >= 5 && ((new String(san_string, 0, 5)).compareToIgnoreCase("O-O-O") == 0)) // Long castle.
        {
            // white_move is passed straight on, since both use 1 for white. The castling error
            // codes 1 to 4 are returned unchanged.
            symbol = determine_if_castling_possible('q', white_move);
            if (symbol == 0) {
                // Transfer castling data back to what we expect.
                from_san_to_square = san_info_to_square;
                from_san_from_square = san_info_from_square;
                from_san_piece = san_info_piece;
            }
            return symbol;
        }
        // This test comes after the long castle because "O-O" is also the start of "O-O-O". Case
        // is ignored, so "o-o" is accepted too.
        if (san_string.length >= 3 && ((new String(san_string, 0, 3)).compareToIgnoreCase("O-O") == 0)) // Short castle.
        {
            symbol = determine_if_castling_possible('k', white_move);
            if (symbol == 0) {
                from_san_to_square = san_info_to_square;
                from_san_from_square = san_info_from_square;
                from_san_piece = san_info_piece;
            }
            return symbol;
        }
        // Verify piece type.
        char piece_type = 'P'; // If a capital letter is seen, overwrite this later.
        // A first character in 'A' to 'Z' must name a piece. Anything else is read as a pawn move
        // starting with its file.
        if (san_string[0] >= 'A' && san_string[0] <= 'Z') {
            // Verify that it's a good piece character.
            symbol = san_string[0];
            switch (symbol) {
                case 'B':
                case 'R':
                case 'N':
                case 'Q':
                case 'K':
                    piece_type = san_string[0];
                    break;
                default:
                    return 8;
            }
        }
        // The destination square is left of the promotion or check character, or at the end of the string.
        int destination_square_position;
        // Examples: "e8=Q" has '=' at 2, so the square is at 0; "Nf3+" has '+' at 3, square at 1;
        // "Nbd2" has neither, square at length - 2 = 2.
        if (promote_position > 0) // Promotion character found.
            destination_square_position = promote_position - 2;
        else if (check_symbol_position > 0) // Check or checkmate symbol.
            destination_square_position = check_symbol_position - 2;
        else
            destination_square_position = san_string.length - 2;
        if (destination_square_position < 0)
            return 1; // Something missing from the move.
        if (!(san_string[destination_square_position + 1] >= '1' && san_string[destination_square_position + 1] <= '8')) // Missing rank digit.
            return 5;
        destination_square_rank = get_rank_from_char(san_string[destination_square_position + 1]); // the rank for the destination square.
        if (!(san_string[destination_square_position] >= 'a' && san_string[destination_square_position] <= 'h')) // Missing file letter.
            return 6;
        destination_square_file = get_file_from_char(san_string[destination_square_position]); // The file for the destination square.
        int destination_square = get_square_number(destination_square_rank, destination_square_file);
        // Origin file and rank the moving piece must have.  The characters are ' ' when there is no such restriction.
        char candidate_file = ' ', candidate_rank = ' ';
        int origin_file = 0, origin_rank = 0;
        if (capture_position > 0) // There is a x character in the san string.
        {
            if (capture_position + 1 != destination_square_position) // The x must be directly left of the destination square.
                return 2;
            if (capture_position == 0)
                return 3;
            if (piece_type == 'P') // Is it a pawn capture?
            {
                // Example "exd5": x at 1, square at 2, origin file e, origin rank one behind the
                // destination for the side moving.
                if (capture_position > 1) // A pawn capture looks like exd5.
                    return 7;
                candidate_file = san_string[0];
                if (candidate_file < 'a' || candidate_file > 'h')
                    return 16;
                origin_file = get_file_from_char(candidate_file);
                // Only the file restricts pawn captures in the search below, since candidate_rank
                // stays ' '. origin_rank here serves the range check.
                origin_rank = (white_move == 1) ? destination_square_rank - 1 : destination_square_rank + 1;
                if (origin_rank < 0 || origin_rank > 7) // Can't be too high, and can't be too low.
                    return 17;
            }
        } else if (destination_square_position == 0) // Pawn moving without taking another piece.
        {
            // A plain pawn push such as "e4": the file limits the search, any rank is allowed, and
            // generate_list_of_legal_squares decides which pawn on that file reaches the square.
            candidate_file = san_string[0];
            if (candidate_file < 'a' || candidate_file > 'h')
                return 16;
            origin_file = get_file_from_char(candidate_file);
            piece_type = 'P';
        } else {
            // Disambiguation characters, if any, lie between the piece and the destination square.
            capture_position = destination_square_position;
        }
        int disambiguation_counter;
        // Extract disambiguation chars if there are any.
        if (piece_type != 'P')
            for (disambiguation_counter = 1; disambiguation_counter < capture_position; disambiguation_counter++) {
                if (san_string[disambiguation_counter] >= 'a' && san_string[disambiguation_counter] <= 'h') // It's a file.
                {
                    candidate_file = san_string[disambiguation_counter];
                    origin_file = get_file_from_char(candidate_file);
                } else if (san_string[disambiguation_counter] >= '1' && san_string[disambiguation_counter] <= '8') // It's a rank.
                {
                    candidate_rank = san_string[disambiguation_counter];
                    origin_rank = get_rank_from_char(candidate_rank);
                } else
                    return 18; // Not right.
            }
        // At this point we have the piece type.
        if (white_move == 0)
            piece_type = (char) ('a' + (piece_type - 'A'));
        // Loop and find a piece of the given type that can legally get to the destination square.
        int found_piece_count = 0;
        int found_piece_square = 0;
        int square;
        // Each generate_list_of_legal_squares call overwrites can_move_to_squares and
        // moving_piece_square. Afterwards they describe the last piece of this type on the board,
        // not a user selection.
        for (square = 0; square < 64; square++)
        {
            if (board[square] != piece_type) // Check type of this guy.
            {
                continue;
            }
            // The piece type is correct.  Can he move to the square?
            generate_list_of_legal_squares(square);
            if (can_move_to_squares[destination_square] == 0) // Doesn't get there.
                continue;
            // The piece could move there.  Does it match the disambiguation?
            if ((candidate_rank == ' ' || get_rank_for_square(square) == origin_rank) && (candidate_file == ' ' || get_file_for_square(square) == origin_file)) {
                // We found a candidate.
                found_piece_count++;
                found_piece_square = square;
            }
        }
        // With no match or two or more, from_san_to_square, from_san_from_square and
        // from_san_piece keep their earlier values.
        if (found_piece_count == 0)
            return 10; // No piece of type can make the move.
        else if (found_piece_count > 1)
            return 100;
        // Only one piece can make the move.  Set the fields associated with the move.
        from_san_to_square = destination_square;
        from_san_from_square = found_piece_square;
        from_san_piece = piece_type;
        return 0;
    }

    // Return UCI move string, given from and to squares.
    // i.e., to_uci(48, 32) would return "a2a4".
    String to_uci(int from_square, int to_square) {
        char[] uci = new char[6];   // Only four are used.
        int rank1, rank2, file1, file2;

        rank1 = get_rank_for_square(from_square);
        file1 = get_file_for_square(from_square);
        rank2 = get_rank_for_square(to_square);
        file2 = get_file_for_square(to_square);
        uci[0] = get_char_from_file(file1);
        uci[1] = get_char_from_rank(rank1);
        uci[2] = get_char_from_file(file2);
        uci[3] = get_char_from_rank(rank2);
        // No promotion letter is appended.
        return new String(uci, 0, 4);
    }

    // Return algebraic square representation.
    String square_to_algebraic(int square) {
        char[] square_name = new char[3];
        int rank, file;
        rank = get_rank_for_square(square);
        file = get_file_for_square(square);
        square_name[0] = get_char_from_file(file);
        square_name[1] = get_char_from_rank(rank);
        return new String(square_name, 0, 2);
    }

    // Take SAN move and return UCI move string.
    // Special return values: "I" for illegal move, "A" for AMBIGUOUS move.
    String from_san_to_uci(String san_move, int white_move) {
        int result;

        result = from_san(san_move, white_move);
        if (result == 100)
            return "A";
        if (result > 0)
            return "I";
        return to_uci(from_san_from_square, from_san_to_square);
    }

    // Interpret the from (0) or to (1) square of an ASCII UCI chess move.
    public int get_square_out_of_uci(String uci_move, int which_square) {
        char square;  // The file or rank character.
        int rank, char_position;

        // Example "g1f3": part 0 reads 'g' and '1', file 6 rank 0, square 62; part 1 reads 'f' and
        // '3', file 5 rank 2, square 45. The characters are not range checked.
        char_position = which_square * 2;
        square = uci_move.charAt(char_position);
        char_position++;
        int file = get_file_from_char(square);
        square = uci_move.charAt(char_position);
        rank = get_rank_from_char(square);
        return get_square_number(rank, file);
    }

    // Interpret promotion character of a UCI chess move.  Return '\0' if there is none.
    public char get_promote_out_of_uci(String move) {
        if (move.length() <= 4) // No promotion char present.
        {
            return (char) 0;
        }
        // The fifth character, e.g. 'q' in "e7e8q", is returned as given.
        return move.charAt(4);
    }

    // Return 1 if a pawn can capture en passant, else 0.
    // The en passant target square is written to en_passant.
    int is_possible_passant(char[] en_passant) {
        if (possible_passant_square == -1) // There is no possibility for en passant.
        {
            return 0;
        }
        int rank; // Convenience variables.
        int file, opposite_pawn;
        int pawn_search_rank; // The rank where a pawn that could capture en passant is located.

        file = get_file_for_square(possible_passant_square);
        rank = get_rank_for_square(possible_passant_square);
        // Example: square 19 is d6, rank 5, so white pawns on c5 or e5 (rank 4) are looked for.
        if (rank == 5) // A black pawn moved two squares; white may capture.
        {
            pawn_search_rank = 4;
            opposite_pawn = 'p';
        } else if (rank == 2) // A white pawn moved two squares; black may capture.
        {
            pawn_search_rank = 3;
            opposite_pawn = 'P';
        } else // This can't happen.
            return 0;
        // The buffer needs room for three characters. It is written whenever the square is on rank
        // index 2 or 5, even if no pawn can capture.
        en_passant[0] = get_char_from_file(file);
        en_passant[1] = get_char_from_rank(rank);
        en_passant[2] = '\0';
        if (file > 0) // There is a square to the left.
        {
            // Check for a pawn of the opposite color to the pawn that moved.
            char c = board[get_square_number(pawn_search_rank, file - 1)];
            if ((c == 'P' && opposite_pawn == 'p') || (c == 'p' && opposite_pawn == 'P'))
                return 1;
        }
        // To the right.
        if (file < 7) // There's one such a square.
        {
            // Check for a pawn of the opposite color to the pawn that moved.
            char c = board[get_square_number(pawn_search_rank, file + 1)];
            if ((c == 'P' && opposite_pawn == 'p') || (c == 'p' && opposite_pawn == 'P'))
                return 1;
        }
        return 0; // If we came here, it's not true.
    }

    /**
     * Do high level changing of the board.
     * @param from square number of the origin of the move.
     * @param to square number of the destination of the move.
     * @param promotion the piece a promoted pawn becomes. Any character other than N, B or R promotes to a queen.
     */
    public void process_move(int from, int to, char promotion) {
        char piece_type;
        int to_file, to_rank, from_file, from_rank;
        int new_possible_passant_square;
        int is_pawn;
        int rook_square = -1, rook_destination_square = -1; // During castling, the rook moves to a different square.
        int removed_square = -1; // The square that has a pawn that is removed from the board in an en passant situation.
        int promoted = 0;

        from_file = get_file_for_square(from);
        from_rank = get_rank_for_square(from);
        to_file = get_file_for_square(to);
        to_rank = get_rank_for_square(to);
        piece_type = board[from];
        is_pawn = (piece_type == 'p' || piece_type == 'P') ? 1 : 0;
        // If a pawn is moving to the last rank, we are promoting.
        if (is_pawn == 1 && (to_rank == 7 || to_rank == 0)) {
            promoted = 1;
        }
        // A pawn moving diagonally to an empty square captures en passant.
        // The captured pawn is on the origin rank, in the destination file.
        else if (is_pawn == 1 && board[to] == ' ' && to_file != from_file) {
            // The captured pawn stands beside the origin, in the destination file. Example: a
            // white pawn on e5 (28) takes on d6 (19); the pawn removed is on d5,
            // get_square_number(4, 3) = 27.
            removed_square = get_square_number(from_rank, to_file);
        }
        new_possible_passant_square = -1;
        // Take care of castling by checking for king on e1 or e8 and being moved 2 to right or left.
        from_file = get_file_for_square(from); // Should be 4.
        from_rank = get_rank_for_square(from); // Should be 0 or 7.
        // Castling is recognised only by a king leaving e1 or e8 for the g or c file. The rook
        // then goes from h to f or from a to d. Example: e1g1 moves the rook from 63 to 61.
        if ((from_rank == 0 && from_file == 4 && board[from] == 'K') || (from_rank == 7 && from_file == 4 && board[from] == 'k')) {
            int rook_start_file = 0; // The file where the rook starts.
            int destination_file = 0; // The file where the rook goes.
            if (to_file == 6) // King side.
            {
                destination_file = 5;
                rook_start_file = 7;
            } else if (to_file == 2) // Queen side.
            {
                destination_file = 3;
                rook_start_file = 0;
            }
            // Both rook destination files, 5 and 3, are non-zero, so 0 here means the king made an
            // ordinary move.
            if (destination_file > 0) // Else it's not castling.
            {
                rook_square = get_square_number(from_rank, rook_start_file);
                rook_destination_square = get_square_number(from_rank, destination_file);
            }
        }
        // Write out the SAN string for this move before the board changes.
        String san = from_squares_to_san(from, to, promotion);
        // Must be called while the board still shows the position before the move, because the
        // stored moving and captured pieces are read straight from board.
        add_to_move_list(from, to,
                board[from], board[to],
                rook_square, rook_destination_square,
                removed_square,
                possible_passant_square,
                promoted, promotion,
                san);
        moves.get(moves.size() - 1).can_castle = can_castle;
        can_castle = new int[][]{can_castle[0].clone(), can_castle[1].clone()};
        // A king leaving its square, or a move from or to a rook's square, ends that castling right.
        int[] rook_homes = {63, 56, 7, 0}; // h1, a1, h8 and a8, in can_castle order.
        for (int k = 0; k < 4; k++)
            if (from == rook_homes[k] || to == rook_homes[k] || from == (k < 2 ? 60 : 4))
                can_castle[k / 2][k % 2] = 0;
        // A pawn moving two squares makes the square it passed over the en passant square.
        if (from_rank == 1  && (to_rank == 3) && piece_type == 'P')
        {
            // Example: e2e4 gives get_square_number(2, 4) = 44, which is e3.
            new_possible_passant_square = get_square_number(2/*rank*/, from_file);
        } else if (from_rank == 6 && (to_rank == 4 && piece_type == 'p')) {
            new_possible_passant_square = get_square_number(5/*rank*/, from_file);
        }
        // Replaced only after the SAN string and the move record are made. Both need the value
        // from before this move: SAN to spot an en passant capture, and the record so remove_move
        // can put it back.
        possible_passant_square = new_possible_passant_square;
        // Complete move.
        // Capture removed pawn if there is a removed pawn in the first place.
        if (removed_square >= 0) {
            board[removed_square] = ' ';
        }
        // Promotion.
        if (promoted == 1) {
            // board[from] still holds the pawn here because the origin is cleared only after this
            // block. Its case picks the colour of the new piece.
            if (board[from] == 'P') { // A white pawn has reached the last rank.
                switch (promotion) {
                    case 'N':
                    case 'n':
                        board[to] = 'N';
                        break;
                    case 'B':
                    case 'b':
                        board[to] = 'B';
                        break;
                    case 'R':
                    case 'r':
                        board[to] = 'R';
                        break;
                    default: // Anything else promotes to a queen.
                    case 'q':
                    case 'Q':
                        board[to] = 'Q';
                        break;
                }
            } else {
                switch (promotion) {
                    case 'N':
                    case 'n':
                        board[to] = 'n';
                        break;
                    case 'B':
                    case 'b':
                        board[to] = 'b';
                        break;
                    case 'R':
                    case 'r':
                        board[to] = 'r';
                        break;
                    default: // Anything else promotes to a queen.
                    case 'q':
                    case 'Q':
                        board[to] = 'q';
                        break;
                }
            }
        } else
        {
            board[to] = board[from];
        }
        board[from] = ' ';
        if (rook_square >= 0) // We are castling.
        {
            board[rook_destination_square] = board[rook_square];
            board[rook_square] = ' ';
        }
    }

    // Add a move to the move list.  The moving and captured pieces are taken from the board.
    void add_to_move_list(int from_square, int to_square,
                          char from_piece, char captured_piece,
                          int rook_from_square, int rook_to_square,
                          int opposite_color_pawn_square,
                          int possible_passant_square,
                          int promoted,
                          char promote_char,
                          String san) {
        one_move move = new one_move();
        move.from_square = from_square;
        move.to_square = to_square;
        move.from_piece = board[from_square];
        move.captured_piece = board[to_square];
        move.rook_from_square = rook_from_square;
        move.rook_to_square = rook_to_square;
        move.opposite_color_pawn_square = opposite_color_pawn_square;
        move.possible_passant_square = possible_passant_square;
        move.promoted = promoted;
        move.promote_char = promote_char;
        move.san = san;
        moves.add(move);
    }

    // Returns a string that holds the contents of the move list to be displayed in a text view
    // is_game_over_text: if true, appends ### to the list
    // plies_in_past: after this many plies, "Your Moves" starts on a new line
    // is_second_move: if true, writes 1... to move list.
    public String generate_move_list_display_string(boolean is_game_over_text, int plies_in_past, Boolean is_second_move)
    {
        StringBuilder move_list = new StringBuilder();
        // This local is_white_move hides the field of the same name, which this method leaves
        // alone.
        int our_move_count, is_white_move, ply_count = 0;

        our_move_count = 1;
        is_white_move = 1; // Starting position is a white move.
        // is_second_move is a Boolean and is unboxed here, so null throws NullPointerException.
        if (is_second_move)
        {
            our_move_count = 2;
            is_white_move = 0;
        }
        if (plies_in_past > 0)
            move_list.append("Visualize  ");
        if (is_second_move) // Indicate starting position is a black move if this is true.
            move_list.append("1... ");
        for (one_move move : moves)
        {
            if (is_white_move == 1) // It's a white move, displaying the corresponding move count.
            {
                if (our_move_count > 1) // We don't wish to put space before the first move.
                    move_list.append("     "); // Five spaces before next move.
                move_list.append(our_move_count);
                move_list.append(". ");
                our_move_count++;
            } else
                move_list.append("  "); // No move count, just some spaces to separate the white move from the black move.
            move_list.append(move.san);
            is_white_move ^= 1;
            ply_count++;
            // ply_count counts plies; with plies_in_past 3, the line break comes after the third
            // ply.
            if (ply_count == plies_in_past)
                move_list.append("\nYour Moves  ");
        }
        // If the game is over, append the end marker.
        if (is_game_over_text)
            move_list.append(" ###");
        return move_list.toString();
    }

    // Remove all moves.
    public void move_list_remove_all() {
        moves.clear();
    }

    // Return number of moves we have.
    public int get_move_count() {
        return moves.size();
    }

    // Return origin or destination, depending on parameter, square of last move if the move list is not empty.
    int get_square_for_last_move(boolean get_to_square) {
        one_move move;
        int move_count = moves.size();
        if (move_count == 0) // No moves yet.
            return -1;
        move = moves.get(move_count-1);
        if (get_to_square)
            return move.to_square;
        return move.from_square;
    }

    // Return promotion character for last move, ' ' if there is no move.
    public char get_promotion_for_last_move() {
        int count = moves.size();
        if (count == 0)
            return ' ';
        return moves.get(count-1).promote_char;
    }

    // Remove the last move and restore the board.  If list is empty, no-op.
    public void remove_move() {
        one_move move;
        int rank, move_count;

        move_count = moves.size();
        if (move_count == 0) // List is empty.
            return;
        move = moves.get(move_count-1);
        if (move.opposite_color_pawn_square >= 0) // A pawn was captured en passant; put it back.
        {
            rank = get_rank_for_square(move.opposite_color_pawn_square);
            // Rank 4 holds a black pawn taken by white, rank 3 a white pawn taken by black.
            if (rank == 4) // A black pawn was captured.
                board[move.opposite_color_pawn_square] = 'p';
            else if (rank == 3) // A white pawn was captured.
                board[move.opposite_color_pawn_square] = 'P';
        }
        // Set en-passant square and castling rights.
        possible_passant_square = move.possible_passant_square;
        can_castle = move.can_castle;
        // A promoted pawn returns as the pawn, since from_piece was recorded before the board
        // changed. For en passant, captured_piece is ' ', so the destination is left empty.
        board[move.from_square] = move.from_piece;
        board[move.to_square] = move.captured_piece;
        // If move.rook_to_square >=0 then we are castling.
        if (move.rook_to_square >= 0) {
            // The rook colour follows the king.
            board[move.rook_from_square] = move.from_piece == 'k' ? 'r' : 'R';
            board[move.rook_to_square] = ' ';
        }
        moves.remove(move_count-1);
    }

    // Small convenience methods for converting file and rank numbers to chars.
    public char get_char_from_file(int file) {
        return (char) (file + 'a');
    }

    public char get_char_from_rank(int rank) {
        return (char)(rank + '1');
    }

    public int get_file_from_char(char file) {
        return file - 'a';
    }

    public int get_rank_from_char(char rank) {
        return rank - '1';
    }
    // Don't confuse these two get_rank/file mappings with the get_rank_for_square and get_file_for_square functions.
    // These functions get rank/file when we are decoding SAN, UCI or board coordinates.
    // The other functions get rank/file when we are dealing with a square number for internal purposes.

    public int get_square_number(int rank, int file) {
          // Example: rank 0, file 4 (e1) gives 7 * 8 + 4 = 60; rank 7, file 0 (a8) gives 0.
          return (7-rank) * 8 + file;
    }
}
