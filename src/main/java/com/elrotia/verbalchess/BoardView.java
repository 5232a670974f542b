package com.elrotia.verbalchess;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Draws one 8x8 board, with optional inventory rows, coordinate labels, highlights and arrows. The
 * board data is supplied from outside, and moves are animated on a background thread.
 */
public class BoardView extends View {

    public final int BITMAP_PIECES_TWO_COLORS   = 1;
    public final int BITMAP_PIECES_ONE_COLOR    = 2;
    public final int BITMAP_PIECES_TWO_DISKS    = 3;
    public final int BITMAP_PIECES_ONE_DISK     = 4;
    public final int BITMAP_PIECES_EMPTY_BOARD  = 5;

    public final int ANIMATE_ADD_ONE_OPPONENT_MOVE = 1;
    public final int ANIMATE_REMOVE_ONE_USER_MOVE  = 2;
    public final int ANIMATE_REMOVE_PAIR_OF_MOVES  = 3;
    public final int ANIMATE_REVEAL_ALL_MOVES      = 4;
    public final int ANIMATE_WHITE_HINT            = 5;
    public final int ANIMATE_REVEAL_PAIR_MOVES     = 6;

    /**
     * These values are saved in the bundle as coordinate_style, so renumbering them changes the
     * meaning of restored state.
     */
    public final int COORDINATES_INSIDE   = 0;
    public final int COORDINATES_OUTSIDE  = 1;
    public final int COORDINATES_NONE     = 2;

    /**
     * Set by the animation thread when it finishes; callers poll it through
     * get_animation_done_flag.
     */
    private volatile boolean animation_done_flag = true;
    private volatile boolean animation_kill = false;
    private final int animation_time_in_milliseconds = 200;
    private final int animation_step_time = 25;
    private final int animation_reveal_delay = 500;
    /**
     * 200 / 25 = 8 steps per move.
     */
    private final int animation_number_of_steps = animation_time_in_milliseconds/animation_step_time;
    boolean animation_showing_last_move = false;
    boolean need_to_update_move_list = false;

    // every boardview draws ONE board

    board_support board_to_use = null;  // We don't allocate the actual data structure internally
    // this is set from outside, since a lot of parts of the UI need access to the main board

    board_support board_with_answer = null;

    // indentx, indenty show the top left of the 8x8 display, which may be offset
    // due to optional extra pieces. The indents are in TERMS OF THE DISPLAY
    // regardless of the flip_orientation.
    int indent_x, indent_y;

    // need to show inventory of unused pieces
    int do_inventory_pieces = 0;
    // 1 when the inventory is above and below the board, 0 when it is beside it
    int inventory_pieces_on_top = 1;
    // if we want to show the inventory
    int show_inventory_pieces = 0;
    // configure the coordinate font and space
    int coordinate_style = COORDINATES_INSIDE;
    // depending on coordinate style we may need to adjust inset amounts
    double coordinate_rank_fraction = 0.3;
    int coordinate_space_left = 0, coordinate_space_top = 0, coordinate_space_right = 0, coordinate_space_bottom = 0;

    // need to show blue legal squares
    int show_legal_moves = 0;
    // need to show board diffs
    int show_board_differences = 0;

    // need to show the board with the answer
    int show_board_with_answer = 0;

    // file to coordinate mapping
    static public String english_file_mappings[] = {"a","b","c","d","e","f","g","h"};
    // piece mapping
    static public String english_piece_mappings[] = {"R","N","B","Q","K"};


    static public String english_capture_string = "x";

    String[] file_coordinate_strings = english_file_mappings;
    String[] piece_strings = english_piece_mappings;
    String capture_string = english_capture_string;

    VerbalPlayActivity verbal_play_activity;

    int square_size = 30;

    // Small fillip to tweak the drawn piece location for insets (otherwise at upper lh)
    int disk_offset_x = 0;
    int disk_offset_y = 0;


    Paint white_background_color, black_background_color, yellow_highlight_color, coordinates_color, arrow_color;
    Paint blue_legal_square_color, red_bad_square_color, green_good_square_color;

    /**
     * 1 while a piece is dragged, a single square is highlighted, or an animation is drawing its
     * moving piece.
     */
    int currently_dragging_piece = 0;
    // white pieces are UPPERCASE, black pieces are lowercase
    // ' ' means only the square is highlighted
    char drag_piece;

    // index of loaded bitmap for drawing the current drag piece
    int drag_piece_bitmap_index;

    int drag_square;    // where the drag started
    int drag_draw_at_x, drag_draw_at_y;    // current location of the drag
    // if we are hilighting a square also
    int drag_draw_square;

    // rank and file of the dragged piece, its square is not drawn while dragging
    int drag_rank = -1;
    int drag_file = -1;

    // fill an error square in red
    boolean highlight_wrong_piece_square = false;
    int wrong_piece_square;

    // fill a correct square in green
    boolean highlight_right_piece_square = false;
    int right_piece_square;


    final String black_piece_letters = "rnbqkp";
    final String white_piece_letters = "RNBQKP";


    final int white_background_rgb = 0xFFF0D9B5;
    final int black_background_rgb = 0xFFB58863;

    // square colors for dark mode
    final int white_square_dark_mode = 0xFF9C92AD;
    final int black_square_dark_mode = 0xFF784F8B;

    final int red_rgb = 0xFFFF0000;
    final int green_rgb = 0xFF00FF00;
    final int blue_rgb = 0xFF0000FF;
    final int yellow_rgb = 0xFFFFFF00;
    int highlight_width;

    Bitmap[] original_bmps = new Bitmap[12];
    Bitmap[] scaled_bmps = new Bitmap[12];
    // we honor a resource type, 1 means separate black and white piece resources
    // 2 is a single color resource
    int bitmap_piece_type = BITMAP_PIECES_TWO_COLORS;

    int bitmaps_loaded = 0;

    /**
     * Unboxed in drawing and hit-testing, so it must never be null.
     */
    Boolean flip_orientation = false;

    // each entry is a 4-digit from/to square pair, an empty entry ends the list
    String[] arrow_square_pairs = null;


    // hack for special animation case
    private ArrayList animation_reveal_moves;
    boolean show_hash_after_last_move_in_animation;

    // boards and coords for animation processing
    int animation_from_square, animation_to_square;
    char animation_promotion;
    // one of the ANIMATE_ types
    private int animation_type;
    private int animation_move_counter;
    // how big a step the app takes each time in animation
    double animation_x_step, animation_y_step, current_animation_x, current_animation_y;
    int current_animation_step_number;

    // create a thread to do running animation
    Thread board_animate_thread;


    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * The prefix keeps several board views apart in one Bundle; restore_board_view must use the
     * same prefix.
     */
    public void save_board_view(Bundle bundle, String prefix) {
        bundle.putInt(prefix +"show_legal_moves", show_legal_moves);
        bundle.putInt(prefix +"show_board_differences", show_board_differences);
        bundle.putInt(prefix +"show_board_with_answer", show_board_with_answer);
        bundle.putBoolean(prefix +"flip_orientation", flip_orientation);
        bundle.putBoolean(prefix +"highlight_wrong_piece_square", highlight_wrong_piece_square);
        bundle.putInt(prefix +"wrong_piece_square", wrong_piece_square);
        bundle.putStringArray(prefix +"arrow_square_pairs", arrow_square_pairs);
        bundle.putBoolean(prefix +"highlight_right_piece_square", highlight_right_piece_square);
        bundle.putInt(prefix +"right_piece_square", right_piece_square);

        bundle.putInt(prefix +"bitmap_piece_type", bitmap_piece_type);

        bundle.putInt(prefix +"coordinate_style", coordinate_style);
        bundle.putInt(prefix +"coordinate_space_left", coordinate_space_left);
        bundle.putInt(prefix +"coordinate_space_top", coordinate_space_top);
        bundle.putInt(prefix +"coordinate_space_right", coordinate_space_right);
        bundle.putInt(prefix +"coordinate_space_bottom", coordinate_space_bottom);
        bundle.putDouble(prefix +"coordinate_rank_fraction", coordinate_rank_fraction);
    }

    /**
     * Missing keys come back as 0, false, 0.0 or null. A missing bitmap type of 0 is handled in
     * load_pieces.
     */
    public void restore_board_view(Bundle bundle, String prefix) {
        show_legal_moves = bundle.getInt(prefix +"show_legal_moves");
        show_board_differences = bundle.getInt(prefix +"show_board_differences");
        show_board_with_answer = bundle.getInt(prefix +"show_board_with_answer");
        flip_orientation = bundle.getBoolean(prefix +"flip_orientation");
        highlight_wrong_piece_square = bundle.getBoolean(prefix +"highlight_wrong_piece_square");
        wrong_piece_square = bundle.getInt(prefix +"wrong_piece_square");
        highlight_right_piece_square = bundle.getBoolean(prefix +"highlight_right_piece_square");
        right_piece_square = bundle.getInt(prefix +"right_piece_square");
        bitmap_piece_type = bundle.getInt(prefix +"bitmap_piece_type");

        arrow_square_pairs = bundle.getStringArray(prefix +"arrow_square_pairs");

        coordinate_style = bundle.getInt(prefix +"coordinate_style");
        coordinate_space_left = bundle.getInt(prefix +"coordinate_space_left");
        coordinate_space_top = bundle.getInt(prefix +"coordinate_space_top");
        coordinate_space_right = bundle.getInt(prefix +"coordinate_space_right");
        coordinate_space_bottom = bundle.getInt(prefix +"coordinate_space_bottom");
        coordinate_rank_fraction = bundle.getDouble(prefix +"coordinate_rank_fraction");
    }

    public void set_bitmap_piece_type(int bitmap_type) {
        // did something change
        if (bitmap_piece_type != bitmap_type) {
            bitmap_piece_type = bitmap_type;
            // Only a real change forces the bitmaps to be reloaded on the next draw.
            bitmaps_loaded = 0;
        }
    }

    // at init-time we pass in the file letters and piece letters
    // these can be changed for other languages
    public void set_coordinate_label_strings(String file_letters, String piece_letters, String capture_letter_string) {

        // Comma-separated values. Fewer than 8 file names (or 5 piece names) falls back to
        // English; more are kept as given.
        String file_letter_array[] = file_letters.split(",");
        if (file_letter_array.length < 8) {
            file_coordinate_strings = english_file_mappings;
        }
        else {
            file_coordinate_strings = file_letter_array;
        }

        String piece_letter_array[] = piece_letters.split(",");
        if (piece_letter_array.length < 5) {
            piece_strings = english_piece_mappings;
        }
        else {
            piece_strings = piece_letter_array;
        }

        capture_string = capture_letter_string;

        if (board_to_use != null) {
            board_to_use.set_mappings(piece_strings, file_coordinate_strings, capture_letter_string);

        }

    }

    /**
     * Worked example with stack false, a 600 x 1000 portrait view and inside coordinates: the
     * height gives 125, which is capped at 0.6 * 600 / 8 = 75, and the width gives 600 / 8 = 75,
     * so the square is 75. With outside coordinates, the width gives 600 / 8.3 = 72.
     */
    public int calc_board_square_size(int width, int height, Boolean stack, Boolean setting_stack) {
        int size_via_height, size_via_width;
        double offset_fraction = 0;
        if (coordinate_style == COORDINATES_OUTSIDE) {
            offset_fraction = coordinate_rank_fraction;
        }

        if (stack) {
            // room for the inventory pieces, two extra squares above/below or beside the board
            if (setting_stack) {
                // Ten squares tall: the 8 board rows plus an inventory row above and below.
                size_via_height = (int) (height / (10 + 1.5 * offset_fraction));
                size_via_width = (int) (width / (8 + offset_fraction));
            } else {
                size_via_height = (int) (height / (8 + 1.5 * offset_fraction));
                size_via_width = (int) (width / (10 + offset_fraction));
            }

        } else {
            size_via_height = (int) (height / (8 + offset_fraction));
            size_via_width = (int) (width / (8 + offset_fraction));
            // we LIMIT the board to 60% of the longer side, which leaves
            // room for other views beside it
            if (setting_stack) {


                if (size_via_height * 8 > 0.6 * height) {
                    size_via_height = (int) ((0.6 * height) / 8);
                }
            } else {

                if (size_via_width * 8 > 0.6 * width) {
                    size_via_width = (int) ((0.6 * width) / 8);
                }
            }
        }

        return size_via_height < size_via_width ? size_via_height : size_via_width;
    }

    public Rect set_boardview_dimensions(int width, int height, String coordinates_style_string) {

        // setup the size of the boardview within the containing view

        // calculate the size of the squares based on view dimensions and requirement to have 8x8 squares

        boolean setting_stack = false;
        // A square view counts as portrait.
        if (height >= width) {
            setting_stack = true;
        }

        // Must be non-null. Any string other than "out" or "none" selects inside labels.
        if (coordinates_style_string.equals("out")) {
            coordinate_style = COORDINATES_OUTSIDE;
        } else if (coordinates_style_string.equals("none")) {
            coordinate_style = COORDINATES_NONE;
        } else {
            coordinate_style = COORDINATES_INSIDE;
        }


        // figure out the size without inventory
        square_size = calc_board_square_size(width, height, false, setting_stack);

        // 1 when the view is taller than wide
        do_inventory_pieces = 0;
        // do_inventory_pieces was just reset to 0, so set_leave_room_for_inventory_pieces must be
        // called after this method.
        inventory_pieces_on_top = setting_stack ? 1 : 0;

        // Only the left and bottom label space is set here. Top and right keep their current
        // values (0 unless restored from a bundle).
        if (coordinate_style == COORDINATES_OUTSIDE) {
            // leave room on the lh side for rank coordinate labels
            // and at the bottom for file coordinate labels
            coordinate_space_left = ((int) (coordinate_rank_fraction * square_size));
            coordinate_space_bottom = ((int) (2 * coordinate_rank_fraction * square_size));
        } else {
            coordinate_space_left = 0;
            coordinate_space_bottom = 0;
        }

        if (setting_stack) {
            // board is taller than wide, center the board horizontally
            // and shrink the height to fit the board
            int leftover_pixels = width - square_size * 8 - coordinate_space_left - coordinate_space_right;
            // Example with outside coordinates, width 600 and 72 px squares: left = 21, leftover =
            // 600 - 576 - 21 = 3, so indent_x = 22. The view height then shrinks to 576 + 43 =
            // 619.
            indent_x = coordinate_space_left + leftover_pixels / 2;
            indent_y = coordinate_space_top;

            height = square_size * 8 + indent_y + coordinate_space_bottom;
        } else {
            // board is wider than tall, center the board vertically
            // and shrink the width to fit the board
            indent_x = coordinate_space_left;
            width = indent_x + square_size * 8 + coordinate_space_right;

            int leftover_pixels = height - square_size * 8 - coordinate_space_top - coordinate_space_bottom;
            indent_y = coordinate_space_top + leftover_pixels / 2;
        }

        // The view must already have layout params, since they are changed in place.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = width;
        params.height = height;
        this.setLayoutParams(params);

        // when boardview is resized, resize or reload the piece graphics
        bitmaps_loaded = 0;

        return new Rect(0, 0, width, height);
    }

    public void set_leave_room_for_inventory_pieces(int do_unused_pieces) {
        do_inventory_pieces = do_unused_pieces;
    }


    public void set_highlight_wrong_piece(boolean wrong_piece_selected, int to_square) {
        wrong_piece_square = to_square;
        highlight_wrong_piece_square = wrong_piece_selected;
    }

    public void set_highlight_right_piece(boolean right_piece_selected, int to_square) {
        right_piece_square = to_square;
        highlight_right_piece_square = right_piece_selected;
    }


    // call this to flag whether we should show any differences between
    // boards
    public void set_show_board_differences(int show_differences) {
        show_board_differences = show_differences;
    }

    // call this to flag whether we should draw the unused pieces
    // above and below or beside the board
    public void set_show_inventory_pieces(int do_inventory) {
        show_inventory_pieces = do_inventory;
    }


    public void set_flip_orientation(Boolean reverse) {
        flip_orientation = reverse;
        // Any drag in progress is dropped without touching the board.
        currently_dragging_piece = 0;
    }

    /**
     * The display row is counted from the bottom of the board, so pixel code uses 7 - row.
     * Unflipped, square 0 (a8) is row 7 (top); flipped, it is row 0 (bottom) and column 7 (right).
     */
    public int get_display_row_for_square(int square) {
        return (flip_orientation ? (square / 8) : (7 - (square / 8)));
    }

    public int get_display_column_for_square(int square) {
        return (flip_orientation ? (7 - (square % 8)) : (square % 8));
    }

    /**
     * Rank index 0 is rank 1. For example, square 52 gives 7 - 6 = 1, which is rank 2.
     */
    public int get_rank_for_square(int square) {
        return (7 - (square / 8));
    }

    public int get_file_for_square(int square) {
        return (square % 8);
    }

    // the animation runs in a thread, callers check this before doing anything
    // that must not happen while the animation is running
    public boolean get_animation_done_flag() {
        return (animation_done_flag);
    }

    public void load_pieces(int new_piece_size) {

        // index 0-5 are the black pieces, 6-11 the white pieces
        // single color and disk sets point several indexes at the same bitmap

        disk_offset_x = 0;
        disk_offset_y = 0;

        // A bundle without this key gives 0 from getInt, which falls back to two-colour pieces.
        if (bitmap_piece_type == 0) {
            bitmap_piece_type = BITMAP_PIECES_TWO_COLORS;
        }

        switch (bitmap_piece_type) {

            case BITMAP_PIECES_TWO_COLORS: {
                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.bb);
                original_bmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.bk);
                original_bmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bn);
                original_bmps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.br);
                original_bmps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.bq);
                original_bmps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.bp);
                original_bmps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.wb);
                original_bmps[7] = BitmapFactory.decodeResource(getResources(), R.drawable.wk);
                original_bmps[8] = BitmapFactory.decodeResource(getResources(), R.drawable.wn);
                original_bmps[9] = BitmapFactory.decodeResource(getResources(), R.drawable.wr);
                original_bmps[10] = BitmapFactory.decodeResource(getResources(), R.drawable.wq);
                original_bmps[11] = BitmapFactory.decodeResource(getResources(), R.drawable.wp);
                for (int ii = 0; ii < 12; ii++) {
                    scaled_bmps[ii] = Bitmap.createScaledBitmap(original_bmps[ii], new_piece_size, new_piece_size, true);
                }
                break;
            }

            case BITMAP_PIECES_ONE_COLOR: {
                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.wb);
                original_bmps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.wk);
                original_bmps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.wn);
                original_bmps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.wr);
                original_bmps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.wq);
                original_bmps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.wp);
                for (int ii = 0; ii < 6; ii++) {
                    scaled_bmps[ii] = Bitmap.createScaledBitmap(original_bmps[ii], new_piece_size, new_piece_size, true);
                    // Both colours share the white images; indexes 6-11 point at the same scaled
                    // bitmaps as 0-5.
                    scaled_bmps[ii+6] = scaled_bmps[ii];
                }
                break;
            }

            case BITMAP_PIECES_TWO_DISKS: {
                // a set using white and black disks, scaled smaller than the square
                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.black_disk);
                original_bmps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.white_disk);
                scaled_bmps[0] = Bitmap.createScaledBitmap(original_bmps[0], (int) (0.8 * new_piece_size), (int) (0.8 * new_piece_size), true);
                scaled_bmps[6] = Bitmap.createScaledBitmap(original_bmps[6], (int) (0.8 * new_piece_size), (int) (0.8 * new_piece_size), true);
                for (int ii = 1; ii < 6; ii++) {
                    scaled_bmps[ii] = scaled_bmps[0];
                }
                for (int ii = 7; ii < 12; ii++) {
                    scaled_bmps[ii] = scaled_bmps[6];
                }
                // we have made the image smaller, put it (0.1 * piecesize) from the upper lh corner of the local drawing square
                disk_offset_y = disk_offset_x = (int) (0.1 * new_piece_size);
                break;
            }

            case BITMAP_PIECES_ONE_DISK: {

                original_bmps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.white_disk);
                scaled_bmps[0] = Bitmap.createScaledBitmap(original_bmps[0], (int) (0.8 * new_piece_size), (int) (0.8 * new_piece_size), true);
                for (int ii = 1; ii < 12; ii++) {
                    scaled_bmps[ii] = scaled_bmps[0];
                }
                // we have made the image smaller, put it (0.1 * piecesize) from the upper lh corner of the local drawing square
                disk_offset_y = disk_offset_x = (int) (0.1 * new_piece_size);
                break;
            }

            case BITMAP_PIECES_EMPTY_BOARD: {
                // doesn't have to have icons at all
                for (int ii = 0; ii < 12; ii++) {
                    // Null entries are skipped at every drawBitmap site, so the board draws with
                    // no pieces.
                    scaled_bmps[ii] = null;
                }
                break;
            }
        }

        // all the size changes are done, flag that we have the images loaded
        bitmaps_loaded = 1;

    }

    public void associate_board_to_view(board_support active_board) {
        board_to_use = active_board;
    }

    public void associate_board_with_answer(board_support board_answer) {
        board_with_answer = board_answer;
    }

    // call this to set whether we are viewing the board with answer
    public void set_show_board_with_answer(int show_board_with_answer) {

        this.show_board_with_answer = show_board_with_answer;

    }

    // squares 70-75 are the black inventory pieces, 80-85 the white ones
    public char piece_at_square(int square) {
        // Slot order follows black_piece_letters and white_piece_letters, the same order onDraw
        // uses for the inventory. Any other value indexes the board array directly, so it must be
        // 0-63.
        if (square >= 70 && square <= 75) {
            return (black_piece_letters.charAt(square - 70));
        } else if (square >= 80 && square <= 85) {
            return (white_piece_letters.charAt(square - 80));
        } else {
            return (board_to_use.board[square]);
        }
    }


    public boolean from_square_is_on_list(int square_to_check, int[] legal_move_squares) {

        for (int ii = 0; ii < legal_move_squares.length; ii++) {
            if (legal_move_squares[ii] == square_to_check) {
                return true;
            }
        }
        return false;
    }


    // call this with VALID piece selections only
    public void set_piece_for_drag(int square, char piece) {

        drag_piece = piece;

        // A blank piece cancels any drag or highlight instead of starting one.
        if (drag_piece == ' ') {
            release_drag();     // nothing to drag, also removes a square highlight
            return;
        }

        // valid drag piece - set some things up for fast drawing
        drag_piece_bitmap_index = piece_image_index_lookup(drag_piece);
        drag_square = square;

        // A negative square still records the bitmap index but draws no drag.
        if (drag_square >= 0) {
            // if we are dragging a piece, we need to indicate the piece-square has something in transit
            drag_rank = get_rank_for_square(drag_square);
            drag_file = get_file_for_square(drag_square);
            // highlight the square the drag started on
            drag_draw_square = square;
            currently_dragging_piece = 1;
            show_legal_moves = 0;
        } else {
            currently_dragging_piece = 0;
        }

    }

    // highlights one square in yellow without dragging a piece
    public void highlight_one_square(int square) {

        drag_piece = ' ';
        drag_draw_square = square;
        currently_dragging_piece = 1;
        // No piece is in transit, so no square is left undrawn.
        drag_rank = drag_file = -1;
        // -1 stops onDraw from drawing a dragged bitmap, so only the yellow outline shows.
        drag_piece_bitmap_index = -1;
    }

    public void set_drag_piece_location(int xx, int yy) {
        // at this point we need to draw the current piece centered AT the current mouse location
        drag_draw_at_x = indent_x + xx;
        drag_draw_at_y = indent_y + yy;
        drag_draw_square = which_square(xx,yy);
    }

    public void release_drag() {
        // ok don't highlight ANY square
        drag_piece_bitmap_index = -1;
        currently_dragging_piece = 0;
        show_legal_moves = 0;
    }

    public void end_drag_at_location(int xx, int yy) {

        currently_dragging_piece = 0;
        show_legal_moves = 0;

        if (drag_square == -1) {
            // this is not a legal drag. it should already be processed
            return;
        }

        int end_square = which_square(xx, yy);


        // A drop off the board or onto an inventory slot removes a piece taken from the board. A
        // piece taken from the inventory (drag_square 70 or more) just disappears.
        if (end_square == -1 || end_square >= 70) {
            // dropped off the board, remove the piece from the square it came from
            if (drag_square < 64) {
                board_to_use.board[drag_square] = ' ';
            }
            return;
        }

        if (end_square == drag_square) {
            // the piece drops back into its own square, do nothing, which leaves the piece on the board
            return;
        }

        // a valid drop location, put the drag piece in the end square
        board_to_use.board[end_square] = drag_piece;
        if (drag_square < 64) {
            board_to_use.board[drag_square] = ' ';
        }

    }

    /**
     * xx and yy are relative to the board indents. Negatives are rejected first because integer
     * division truncates toward zero: -10 / 60 would otherwise land in column 0. Returns 0-63 for
     * board squares, 70-75 and 80-85 for inventory slots, and -1 for anything else.
     */
    public int which_square(int xx, int yy) {

        // coordinates are relative to the board indents
        // returns 0-63 for board squares, 70-75 and 80-85 for inventory squares, -1 otherwise
        if (xx < 0 || yy < 0) {
            return (-1);
        }

        // test for one of the extra squares first cause it is easy
        if (do_inventory_pieces == 1) {

            // we are showing unused pieces above or beside the normal squares

            if (inventory_pieces_on_top == 1) {

                if (yy < square_size) {
                    // top row, a black piece inventory square
                    if (xx < square_size) {
                        return (-1);
                    } else {
                        if (xx >= square_size * 7) {
                            return (-1);
                        } else {
                            // between one and six, black inventory squares start at 70
                            return (70 + ((xx - square_size) / square_size));
                        }
                    }
                } else if (yy >= (9 * square_size) && yy < (10 * square_size)) {
                    // we are in the lower bank row, this is a white piece, split up the x slots
                    if (xx < square_size) {
                        return (-1);
                    } else {
                        if (xx >= square_size * 7) {
                            return (-1);
                        } else {
                            // between one and six, white inventory squares start at 80
                            return (80 + ((xx - square_size) / square_size));
                        }
                    }
                } else {
                    // between the two inventory banks, subtract one square to drop into the board space
                    yy = yy - square_size;
                    // NO return statement, fall into the normal board code
                }
            }
            else {

                // similar code for unused pieces on left-right sides
                if (xx < square_size) {
                    // left column, a black piece inventory square
                    if (yy < square_size) {
                        return (-1);
                    } else {
                        if (yy >= square_size * 7) {
                            return (-1);
                        } else {
                            // between one and six, black inventory squares start at 70
                            return (70 + ((yy - square_size) / square_size));
                        }
                    }
                } else if (xx >= (9 * square_size) && xx < (10 * square_size)) {
                    // we are in the right bank column, this is a white piece, split up the y slots
                    if (yy < square_size) {
                        return (-1);
                    } else {
                        if (yy >= square_size * 7) {
                            return (-1);
                        } else {
                            // between one and six, white inventory squares start at 80
                            return (80 + ((yy - square_size) / square_size));
                        }
                    }
                } else {
                    // between the two inventory banks, subtract one square to drop into the board space
                    xx = xx - square_size;
                    // NO return statement, fall into the normal board code
                }

            }
        }

        // A point past the last inventory row or column still reaches here, shifted by one square.
        // It then fails the range check below; for example, row 9 gives new_y = 7 - 9 = -2.
        int new_x = xx / square_size;
        // y is backwards to rank order
        int new_y = (7 - yy / square_size);

        // if flipped, reverse the 0-7 index before we break out into rank and file
        if (flip_orientation) {
            new_y = 7 - new_y;
        }

        if (flip_orientation) {
            new_x = 7 - new_x;
        }
        // check that the index is on the board
        if (new_y >= 8 || new_x >= 8 || new_y < 0 || new_x < 0) {
            return (-1);
        }

        return (get_square_number(new_y, new_x));

    }

    public void setup_legal_moves() {

        // Only board squares 0-63 get legal-move dots; an inventory slot or -1 clears them.
        if (drag_draw_square >= 0 && drag_draw_square < 64) {
            board_to_use.generate_list_of_legal_squares(drag_draw_square);
            show_legal_moves = 1;
        } else {
            show_legal_moves = 0;
        }

    }


    public void setup_opening_used_moves(int drag_square, int[] opening_start_squares, int[] opening_end_squares, int show_moves) {

        // The range check uses the field drag_draw_square; it is the drag_square parameter that is
        // handed to the board.
        if (drag_draw_square >= 0 && drag_draw_square < 64) {
            board_to_use.opening_force_legal_squares(drag_square, opening_start_squares, opening_end_squares);
            show_legal_moves = show_moves;
        } else {
            show_legal_moves = 0;
        }

    }


    // TODO set up on INSTANTIATION, get rid of this eventually
    public void setup_board_view(Canvas canvas) {

        white_background_color = new Paint();
        black_background_color = new Paint();
        coordinates_color = new Paint();

        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            white_background_color.setColor(white_square_dark_mode);
            black_background_color.setColor(black_square_dark_mode);
            // Inside labels sit on the squares, so they stay black in night mode.
            if (coordinate_style == COORDINATES_OUTSIDE) {
                coordinates_color.setARGB(255, 255, 255, 255);
            } else {
                coordinates_color.setARGB(255, 0, 0, 0);
            }
        } else {
            white_background_color.setColor(white_background_rgb);
            black_background_color.setColor(black_background_rgb);
            coordinates_color.setARGB(255, 0, 0, 0);
        }

        yellow_highlight_color = new Paint();
        yellow_highlight_color.setColor(yellow_rgb);
        yellow_highlight_color.setStyle(Paint.Style.STROKE);
        // Example: a 30 px square gives 3, which is raised to the 5 px minimum.
        highlight_width = square_size / 10;
        if (highlight_width < 5) {
            highlight_width = 5;
        }
        yellow_highlight_color.setStrokeWidth(highlight_width);

        blue_legal_square_color = new Paint();
        blue_legal_square_color.setColor(blue_rgb);
        red_bad_square_color = new Paint();
        red_bad_square_color.setColor(red_rgb);
        green_good_square_color = new Paint();
        green_good_square_color.setColor(green_rgb);

        // same width
        arrow_color = new Paint();
        arrow_color.setColor(blue_rgb);
        arrow_color.setStrokeWidth(highlight_width);

        coordinates_color.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        // The label size is a fixed 20 px, whatever the square size.
        coordinate_height = 20;
        coordinates_color.setTextSize(coordinate_height);

    }

    public void set_arrow_pairs(String[] arrow_pairs) {
        arrow_square_pairs = arrow_pairs;
    }

    // draws a line from (sx, sy) to (dx, dy) with a filled triangular head at (dx, dy)
    private void fillArrow(Canvas canvas, float sx, float sy, float dx, float dy, float headSize, Paint paint) {
        paint.setStyle(Paint.Style.FILL);

        float deltaX = dx - sx;
        float deltaY = dy - sy;
        // frac is 15 pixels divided by the arrow length, so the head is always 15 px long and 30
        // px wide whatever the arrow length. For example, a 150 px arrow gives frac 0.1: the head
        // base sits 135 px along the line and its corners are 15 px to either side.
        float frac = (float)(1.0 / (Math.sqrt(deltaX * deltaX + deltaY * deltaY) / 15.0));
        float remaining = 1.0F - frac;

        // Base corner of the head: the point at the "remaining" fraction of the line, shifted
        // perpendicular to it by frac times the length. The mirror corner is built the same way
        // with the perpendicular sign reversed.
        float bx = sx + (remaining * deltaX + frac * deltaY);
        float by = sy + (remaining * deltaY - frac * deltaX);

        canvas.drawLine(sx, sy, dx, dy, paint);

        Path arrow = new Path();
        arrow.setFillType(Path.FillType.EVEN_ODD);
        arrow.moveTo(bx, by);
        arrow.lineTo(dx, dy);
        arrow.lineTo(sx + (remaining * deltaX - frac * deltaY), sy + (remaining * deltaY + frac * deltaX));
        arrow.lineTo(bx, by);
        arrow.lineTo(bx, by);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }

    private void draw_coordinates(Canvas canvas, boolean use_inset, int rank_index, int file_index, int square_origin_x, int square_origin_y) {

        int rank_x;
        int rank_y;
        int file_x;
        int file_y;


        if (use_inset) {
            // put the coordinates inside the squares
            rank_x = square_origin_x;
            file_x = square_origin_x + square_size - (int) (0.6 * coordinate_height);
            rank_y = square_origin_y + (int) (0.8 * coordinate_height);
            file_y = square_origin_y + square_size;
        }
        else {
            // otherwise the labels go in the space left beside and below the board
            rank_x = 2;
            rank_y = square_origin_y + (int) (0.8 * coordinate_height + 0.4 * square_size);
            file_x = square_origin_x + square_size - (int) (0.6 * coordinate_height + 0.45 * square_size);
            file_y = square_origin_y + square_size + coordinate_height;
        }

        // rank labels go in the column of file a (file h when flipped)
        if ((file_index) == 0 && !flip_orientation || (file_index == 7) && flip_orientation) {
            // 49 is the code of '1', so rank indexes 0-7 print as 1-8.
            canvas.drawText(String.format("%c", ((rank_index)+49)), rank_x, rank_y, coordinates_color);
        }

        // file labels go in the row of rank 1 (rank 8 when flipped)
        if ((rank_index) == 0 && !flip_orientation || (rank_index == 7) && flip_orientation) {

            // the g label is moved up so its descender stays in view
            int extra_drop = 0;
            // With 20 px labels, the g is lifted by 20 / 3 = 6 px.
            if (file_index == 6) {     // g
                extra_drop = coordinate_height/3;
            }
            // 97 is the code of 'a', so file indexes 0-7 print as a-h.
            canvas.drawText(String.format("%c", ((file_index)+97)), file_x, file_y - extra_drop, coordinates_color);
        }

    }

    int coordinate_height;


    // draw the 8x8 board + graphics as available
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // bitmaps_loaded is reset on resize and on a piece-style change, so the next draw rebuilds
        // the paints and rescales the pieces before anything is drawn.
        if (bitmaps_loaded == 0) {
            setup_board_view(canvas);
            load_pieces(square_size);
        }

        // room for the inventory row or column before the board
        int extra_top_square = 0;
        int extra_left_square = 0;

        if (do_inventory_pieces == 1) {

            if (inventory_pieces_on_top == 1) {
                extra_top_square = square_size;     // inventory pieces above the board
            }
            else {
                extra_left_square = square_size;    // inventory on sides
            }

        }

        // top left corner of the 8x8 squares
        int board_top = indent_y + extra_top_square;
        int board_left = indent_x + extra_left_square;

        // draw the squares and maybe the pieces in the flipped orientation
        for (int rank = 7; rank >= 0; rank--) {

            int yy;     // the DISPLAY y-coordinate of the 0-7 rank index

            if (flip_orientation) {
                yy = board_top + square_size * rank;
            } else {
                yy = board_top + square_size * (7 - rank);
            }

            for (int file = 0; file < 8; file++) {

                int xx;     // the DISPLAY x-coordinate of the 0-7 file index

                if (flip_orientation) {
                    xx = board_left + square_size * (7 - file);
                } else {
                    xx = board_left + square_size * file;
                }

                // squares that differ from the answer board are drawn red with a yellow outline
                int square_number = get_square_number(rank, file);
                // Differences mode reads board_with_answer, so it must be associated before this
                // is enabled.
                if (show_board_differences == 1 &&
                        board_to_use.board[square_number] != board_with_answer.board[square_number]) {
                    canvas.drawRect(xx, yy, (xx + square_size), (yy + square_size), red_bad_square_color);
                    canvas.drawRect(xx+highlight_width/2,yy+highlight_width/2,
                            xx + square_size-highlight_width/2,
                            yy + square_size-highlight_width/2, yellow_highlight_color);
                } else {
                    // Squares where rank and file indexes have the same parity are dark, which
                    // makes a1 (0,0) dark.
                    canvas.drawRect(xx, yy, (xx + square_size), (yy + square_size), ((rank % 2 == file % 2) ? black_background_color : white_background_color));
                }

                // if we are dragging a piece, hilight the square under the drag with a yellow outline
                if (currently_dragging_piece == 1 &&
                        (get_square_number(rank, file) == drag_draw_square)) {

                    canvas.drawRect(xx + highlight_width / 2, yy + highlight_width / 2,
                            xx + square_size - highlight_width / 2,
                            yy + square_size - highlight_width / 2, yellow_highlight_color);
                }

                // The red and green fills are drawn after the yellow outline, so they cover it;
                // the piece and dots are drawn on top of them.
                if (highlight_wrong_piece_square && get_square_number(rank, file) == wrong_piece_square) {

                    canvas.drawRect(xx, yy, (xx + square_size), (yy + square_size), red_bad_square_color);
                }

                if (highlight_right_piece_square && get_square_number(rank, file) == right_piece_square) {

                    canvas.drawRect(xx, yy, (xx + square_size), (yy + square_size), green_good_square_color);
                }

                char occupying_piece;
                if (show_board_with_answer == 1) {
                    // show the board with the CORRECT ANSWER to the current move
                    occupying_piece = board_with_answer.board[get_square_number(rank, file)];
                } else {
                    if (board_to_use == null) {
                        // force empty board
                        occupying_piece = ' ';
                    } else {
                        // show the board as the user currently configured it
                        occupying_piece = board_to_use.board[get_square_number(rank, file)];
                    }
                }

                // check that we aren't putting the piece on top of the drag-piece...
                if (occupying_piece != ' ' && (currently_dragging_piece == 0 || !(drag_rank == rank && drag_file == file))) {
                    int bitmap_index = piece_image_index_lookup(occupying_piece);
                    if (scaled_bmps[bitmap_index] != null) {
                        canvas.drawBitmap(scaled_bmps[bitmap_index], xx + disk_offset_x, yy + disk_offset_y, null);
                    }
                }

                // can_move_to_squares is filled by generate_list_of_legal_squares or
                // opening_force_legal_squares; any count above zero gets a centre dot.
                if (show_legal_moves == 1 && board_to_use.can_move_to_squares[get_square_number(rank, file)] > 0) {
                    canvas.drawRect(xx + square_size / 2 - square_size / 10, yy + square_size / 2 - square_size / 10,
                            xx + square_size / 2 + square_size / 10, yy + square_size / 2 + square_size / 10, blue_legal_square_color);
                }

                if (coordinate_style != COORDINATES_NONE) {
                    draw_coordinates(canvas, coordinate_style == COORDINATES_INSIDE, rank, file, xx, yy);
                }
            }
        }

        // draw the blue arrows on top of the squares and pieces
        if (arrow_square_pairs != null) {
            for (int ii = 0; ii < arrow_square_pairs.length; ii++) {
                String pair = arrow_square_pairs[ii];
                // An empty entry ends the list; any entries after it are never drawn.
                if (pair.equals("")) {
                    break;
                }
                // Each entry is two 2-digit square numbers, from then to. For example "5236" is
                // square 52 (rank 2, file e) to square 36 (rank 4, file e), so e2 to e4.
                int fromsquare = Integer.parseInt(pair.substring(0,2));
                int tosquare = Integer.parseInt(pair.substring(2,4));

                int from_rank = get_rank_for_square(fromsquare);
                int from_file = get_file_for_square(fromsquare);
                int to_rank = get_rank_for_square(tosquare);
                int to_file = get_file_for_square(tosquare);

                // from_y and to_y hold vertical pixel positions (built from board_top and the
                // rank), while from_x and to_x hold horizontal ones (built from board_left and the
                // file).
                float from_y = board_top + square_size/2 + (!flip_orientation ? 7 - from_rank : from_rank) * square_size;
                float from_x = board_left + square_size/2 + (flip_orientation ? 7 - from_file : from_file) * square_size;
                float to_y = board_top + square_size/2 + (!flip_orientation ? 7 - to_rank : to_rank) * square_size;
                float to_x = board_left + square_size/2 + (flip_orientation ? 7 - to_file : to_file) * square_size;


                fillArrow(canvas, from_x, from_y, to_x, to_y, square_size/2, arrow_color);

            }
        }


        // draw any piece being dragged to follow the user's finger
        if (currently_dragging_piece == 1 && drag_piece_bitmap_index >= 0) {
            if (scaled_bmps[drag_piece_bitmap_index] != null) {
                // Subtracting half a square centres the bitmap on the touch point or animation
                // point.
                canvas.drawBitmap(scaled_bmps[drag_piece_bitmap_index],
                        drag_draw_at_x - square_size / 2 + disk_offset_x, drag_draw_at_y - square_size / 2 + disk_offset_y, null);
            }
        }

        // draw the inventory pieces above and below or beside the board
        if (show_inventory_pieces == 1) {

            for (int color = 0; color < 2; color++) {
                // The letter order must match piece_at_square so that drawn slot n is square 70 +
                // n or 80 + n.
                String inventory_pieces = color == 1 ? "RNBQKP" : "rnbqkp";
                for (int index = 0; index < 6; index++) {
                    int bitmap_index = piece_image_index_lookup(inventory_pieces.charAt(index));
                    int ix, iy;
                    if (inventory_pieces_on_top == 1) {
                        // Slots sit in columns (or rows) 1-6 of the inventory rows. Inventory row
                        // 0 is black and row 9 is white, matching which_square. These positions
                        // use indent_x and indent_y, not board_top or board_left.
                        ix = indent_x + square_size + (square_size * index);
                        iy = indent_y;
                        if (color == 1) {
                            iy = indent_y + (9 * square_size);
                        }
                    } else {
                        iy = indent_y + square_size + (square_size * index);
                        ix = indent_x;
                        if (color == 1) {
                            ix = indent_x + (9 * square_size);
                        }
                    }
                    if (scaled_bmps[bitmap_index] != null) {

                        canvas.drawBitmap(scaled_bmps[bitmap_index], ix + disk_offset_x, iy + disk_offset_y, null);
                    }
                }
            }
        }

        if (need_to_update_move_list) {
            need_to_update_move_list = false;
        }

    }

    // set up the coordinates needed to animate one move
    public void setup_animation(int from_square, int to_square, char promote, boolean take) {

        animation_from_square = from_square;
        animation_to_square = to_square;
        animation_promotion = promote;

        // take the piece image from the to-square instead of the from-square
        drag_piece_bitmap_index = piece_image_index_lookup(
                take ? board_to_use.board[to_square] : board_to_use.board[from_square]);

        int from_column = get_display_column_for_square(from_square);
        int from_row = get_display_row_for_square(from_square);
        int to_column = get_display_column_for_square(to_square);
        int to_row = get_display_row_for_square(to_square);

        // The step is the whole distance divided over animation_number_of_steps (8). For example,
        // column 4 to column 6 with 60 px squares gives 2 * 60 / 8 = 15 px per step.
        animation_x_step = (to_column - from_column) * square_size / ((double) animation_number_of_steps);
        // The sign is negated because display rows count up from the bottom while pixel y grows
        // downward.
        animation_y_step = -(to_row - from_row) * square_size / ((double) animation_number_of_steps);

        // Start at the centre of the from-square in view pixels. For example, unflipped e2 (square
        // 52) with 60 px squares is column 4 and row 1, so x = 270 + indent_x and y = 6 * 60 + 30
        // + indent_y = 390 + indent_y.
        current_animation_x = (from_column * square_size) + square_size / 2 + indent_x;
        current_animation_y = ((7 - from_row) * square_size) + square_size / 2 + indent_y;

        current_animation_step_number = 0;

        // set up the basic "drag" the thread will do as it run
        currently_dragging_piece = 1;
        drag_file = get_file_for_square(from_square);
        drag_rank = get_rank_for_square(from_square);
        // -1 matches no square, so onDraw draws no yellow outline while the piece moves. drag_rank
        // and drag_file still hide the piece on its from-square.
        drag_draw_square = -1;
        // start the drag location at the from-square
        drag_draw_at_x = (int) current_animation_x;
        drag_draw_at_y = (int) current_animation_y;

    }

    public void animate_moving_piece(int fromsq, int tosq, char promote, int type) {

        setup_animation(fromsq, tosq, promote, false);

        animation_type = type;
        animation_move_counter = 0;

        animation_done_flag = false;
        animation_kill = false;
        // An opponent move keeps any "last move" state already showing; every other animation type
        // clears it.
        if (type != ANIMATE_ADD_ONE_OPPONENT_MOVE) {
            animation_showing_last_move = false;
        }

        // set up the thread to do the animate and "start" it
        board_animate_thread = new Thread(new Runnable() {
                                public void run() {
                                    myAnimationLoop();
                                }
                            }

        );

        board_animate_thread.start();

    }

    // runs in the animation thread, moves the piece one step at a time
    public void myAnimationLoop() {

        while (!animation_kill) {

            // revealing moves waits before each move
            if (current_animation_step_number == 0 && animation_type == ANIMATE_REVEAL_ALL_MOVES) {
                try {
                    Thread.sleep(animation_reveal_delay);
                } catch (InterruptedException e) {
                    animation_done_flag = false;
                    postInvalidate();
                    return;
                }
            }

            current_animation_x += animation_x_step;
            current_animation_y += animation_y_step;

            drag_draw_at_x = (int) current_animation_x;
            drag_draw_at_y = (int) current_animation_y;

            current_animation_step_number++;

            // This runs off the UI thread, so it uses postInvalidate; invalidate may only be
            // called on the UI thread.
            postInvalidate();   // refresh the canvas

            try {
                Thread.sleep(animation_step_time);
            } catch (InterruptedException e) {
                animation_done_flag = false;
                postInvalidate();
                return;
            }

            // A kill request exits before the arrival step below, so the current move is never
            // applied to the board and animation_done_flag is not set here.
            if (animation_kill) {
                break;
            }

            // the piece has arrived
            if (current_animation_step_number >= animation_number_of_steps) {

                switch (animation_type) {

                    case ANIMATE_ADD_ONE_OPPONENT_MOVE:
                        // make the move on the board

                        currently_dragging_piece = 0;
                        board_to_use.process_move(animation_from_square, animation_to_square, animation_promotion);
                        animation_done_flag = true;
                        break;

                    case ANIMATE_REMOVE_ONE_USER_MOVE:

                        // stop drawing the dragged piece and take back the move
                        currently_dragging_piece = 0;
                        board_to_use.remove_move();
                        animation_done_flag = true;
                        break;

                    case ANIMATE_REMOVE_PAIR_OF_MOVES:

                        // take back the move, then animate the one before it

                        board_to_use.remove_move();

                        // Counter 0 removes the first move and sets up the animation of the move
                        // now last on the board. Counter 1 removes that one too and finishes, so
                        // exactly two moves are taken back.
                        if (animation_move_counter == 1) {
                            currently_dragging_piece = 0;
                            animation_done_flag = true;
                        } else {
                            // set up the next move from the main board
                            int to_backup_square = board_to_use.get_square_for_last_move(false);
                            int from_backup_square = board_to_use.get_square_for_last_move(true);
                            char backup_promote = board_to_use.get_promotion_for_last_move();
                            setup_animation(from_backup_square, to_backup_square, backup_promote, false);
                        }

                        animation_move_counter++;
                        break;

                    // move the piece to the hint square and back again
                    case ANIMATE_WHITE_HINT:
                        // The first arrival reverses the steps and restarts the count, so the
                        // piece travels back to its start. The board itself is never changed for a
                        // hint.
                        if (animation_move_counter == 0) {
                            animation_x_step = -animation_x_step;
                            animation_y_step = -animation_y_step;
                            current_animation_step_number = 0;
                            animation_move_counter = 1;
                        } else {
                            currently_dragging_piece = 0;
                            animation_done_flag = true;
                        }
                        break;
                    case ANIMATE_REVEAL_PAIR_MOVES:
                    case ANIMATE_REVEAL_ALL_MOVES:

                        // process the current move and setup the next move or stop
                        board_to_use.process_move(animation_from_square, animation_to_square, animation_promotion);
                        animation_move_counter++;

                        // all done?
                        if (animation_reveal_moves.size() <= animation_move_counter) {
                            animation_done_flag = true;
                            currently_dragging_piece = 0;
                            // The flag is only set from the caller's choice once the last move has
                            // been revealed.
                            animation_showing_last_move = show_hash_after_last_move_in_animation;

                        } else {

                            // set up the next move to draw
                            String move_str = animation_reveal_moves.get(animation_move_counter).toString();
                            int new_from_square = board_to_use.get_square_out_of_uci(move_str, 0);
                            int new_to_square = board_to_use.get_square_out_of_uci(move_str, 1);
                            char promote = board_to_use.get_promote_out_of_uci(move_str);

                            setup_animation(new_from_square, new_to_square, promote, false);
                        }

                        break;
                    }

                    need_to_update_move_list = true;
                    postInvalidate();

                    // This break leaves the while loop, not the switch. If the flag is still
                    // false, the loop runs the next leg that was just set up.
                    if (animation_done_flag == true) {
                        break;
                    }

            }
        }

    }


    public void animate_reveal(ArrayList moves, Boolean show_hash_after_last_move, Boolean use_pairs) {

        // load the initial animation transport variables
        animation_reveal_moves = moves;

        // The list must hold at least one move, since get(0) throws on an empty ArrayList.
        // from_square and to_square are parsed out of the first move string.
        String move_str = moves.get(0).toString();
        int from_square = board_to_use.get_square_out_of_uci(move_str, 0);
        int to_square = board_to_use.get_square_out_of_uci(move_str, 1);
        char promote = board_to_use.get_promote_out_of_uci(move_str);

        show_hash_after_last_move_in_animation = show_hash_after_last_move;
        animation_showing_last_move = false;

        animate_moving_piece(from_square, to_square, promote, use_pairs ? ANIMATE_REVEAL_PAIR_MOVES : ANIMATE_REVEAL_ALL_MOVES);

    }


    public void set_animation_showing_last_move() {
        animation_showing_last_move = true;
    }

    public void set_animation_kill(boolean kill) {
        animation_kill = kill;
    }

    // index lookup for bitmaps
    private int piece_image_index_lookup(char piece) {
        // Black pieces map to 0-5 and white pieces to 6-11, in the load_pieces order.
        switch (piece) {
            case 'p': return(5);
            case 'b': return(0);
            case 'q': return(4);
            case 'k': return(1);
            case 'n': return(2);
            case 'r': return(3);

            // default has no return, so it falls through to the ' ' case: unknown characters and
            // blanks both give index 0.
            default: {
            }
            case ' ': return(0);

            case 'P': return(11);
            case 'B': return(6);
            case 'Q': return(10);
            case 'K': return(7);
            case 'N': return(8);
            case 'R': return(9);

        }
    }


    /**
     * Square numbers run a8 = 0 across to h8 = 7, then down to h1 = 63. For example, rank 0 file 0
     * gives 56 (a1), and rank 7 file 7 gives 7 (h8).
     */
    public int get_square_number(int rank, int file) {
        return ((7-rank)*8+file);
    }

}
