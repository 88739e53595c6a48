/*
 * Draws the online match overlay on top of the table that the base class renders, and handles taps
 * while stick control is off. Each drawScene call first lets the base draw the table, then has
 * prepareInfoMessage rebuild text layouts from the game's info message and latest match result. It
 * then stacks a last-match box and an action box in the middle of the table, draws the player
 * labels, an animated arrow at the chosen final hole, and either the countdown timer or the status
 * text. The touch listener reads shareBtnRect and currentMsgRect, which only drawing writes, so
 * every hit test uses the positions from the most recent frame. The three timer bitmaps are static
 * and are decoded once, by the first instance constructed.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGameUI;
import com.galvitix.mbilliard.Ball;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.Timer;
import com.galvitix.mbilliard.math.DPoint;
import com.galvitix.mbilliard.math.IBMath;
import com.galvitix.mbilliard.math.IBVector;

import java.util.HashMap;
import java.util.Map;

public class MultiPlayerGameUI extends AbstractPoolGameUI {

    //######################
    //#   STATIC BEGIN     #
    //######################

    //image used for timer
    public static Bitmap timerBgImg = null;
    /**
     * Shared by all instances. They are assigned together in the constructor, so a null timerBgImg
     * means none of the three is loaded yet.
     */
    public static Bitmap timerBarImg = null;
    public static Bitmap timerIconImg = null;

    //######################
    //#   STATIC END       #
    //######################

    //######################
    //#   MEMBER BEGIN     #
    //######################

    //multi player game object
    private MultiPlayerGame game = null;

    //paint objects
    private Paint infoMsgBgPaint = new Paint();
    private Paint playerLabelsPaint = new Paint();
    private Paint finalHoleMarkPaint = new Paint();
    private TextPaint statusMsgPaint = new TextPaint();
    private TextPaint textPaint = new TextPaint();

    private StaticLayout lastMatchInfoText = null;
    private StaticLayout actionInfoText = null;
    private Button shareBtn;
    /**
     * The starting 107x34 size is only used for height arithmetic before the first won result is
     * drawn. drawScene then overwrites it with the share button's real bounds.
     */
    private RectF shareBtnRect = new RectF(0, 0, 107, 34);
    /**
     * Stays null until an action message has been drawn; the touch handler checks for null before
     * hit-testing it.
     */
    private RectF currentMsgRect = null;

    /**
     * Set in prepareInfoMessage and read by drawScene to centre each box horizontally on the
     * table.
     */
    private float actionMessageWidth;
    private float lastMatchMessageWidth;

    /**
     * Phase of the sine wobble in drawHolePointer. Each drawn pointer advances it by 0.1.
     */
    private float lastHolePointerCount = 1;

    //######################
    //#   MEMBER END       #
    //######################

    /**
     * Creates a MultiPlayerGameUI object
     *
     * @param context
     * @param game
     * @param hasAdvancedPointer
     */
    public MultiPlayerGameUI(Context context, MultiPlayerGame game, boolean hasAdvancedPointer) {
        super(context, game, hasAdvancedPointer);
        this.game = game;
        // Only the first construction decodes the images; later instances reuse the static
        // bitmaps.
        if (timerBgImg == null) {
            timerBgImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.timerbg);
            timerBarImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.timerbar);
            timerIconImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.timericon);
        }
        //share button
        shareBtn = new Button(context);
        shareBtn.setText(R.string.game_victory_share_label);
        shareBtn.setBackgroundResource(R.drawable.btn);
        // The button is never attached to a window, so it is measured and laid out by hand here.
        // That gives it a non-zero width and height, which draw() and the share-button placement
        // in drawScene depend on.
        shareBtn.measure(150, 75);

        int width = shareBtn.getMeasuredWidth();
        int height = shareBtn.getMeasuredHeight();
        shareBtn.layout(0, 0, width, height);

        //initialize paint objects
        this.infoMsgBgPaint.setColor(Color.parseColor("#000000"));
        // Alpha 120 of 255 makes the box backdrop semi-transparent black, so the table stays
        // visible behind the text.
        this.infoMsgBgPaint.setAlpha(120);

        this.playerLabelsPaint.setColor(Color.WHITE);
        this.playerLabelsPaint.setAntiAlias(true);
        // Text sizes are multiplied by the screen density so labels have the same physical size on
        // every screen.
        this.playerLabelsPaint.setTextSize(14 * AbstractPoolGameUI.localDensity);
        this.playerLabelsPaint.setStrokeWidth(1);
        this.playerLabelsPaint.setShadowLayer(1f, 1f, 1f, Color.BLACK);

        this.finalHoleMarkPaint.setColor(Color.WHITE);
        // Alpha 50 keeps the hole arrow faint so it does not hide the pocket.
        this.finalHoleMarkPaint.setAlpha(50);
        this.finalHoleMarkPaint.setAntiAlias(true);

        this.statusMsgPaint.setColor(Color.WHITE);
        this.statusMsgPaint.setAntiAlias(true);
        this.statusMsgPaint.setTextSize(14 * AbstractPoolGameUI.localDensity);

        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(16 * AbstractPoolGameUI.localDensity);
    }

    /**
     * Builds the text layouts for the last match result and the current action message.
     */
    public void prepareInfoMessage() {
        // With no game or no info message, both layouts are cleared. A last-match box is therefore
        // never shown without an action message.
        if (this.game != null && this.game.infoMessage != null) {
            if (sceneWidth > 350) {

            }
            if (this.game.latestMatchResult != null) {
                LatestMatchResult latestResult = this.game.latestMatchResult;
                // Keys have the form "no.pts.reason.<gameResult>.<winner|looser>". A lookup below
                // finds text only when the result constant's value matches one of the digits used
                // in these keys.
                Map<String, String> messages = new HashMap<String, String>();
                messages.put("no.pts.reason.2.winner", MBilliard.getL18nString(R.string.multiplayer_game_no_pts_same_player_winner));
                messages.put("no.pts.reason.3.winner", MBilliard.getL18nString(R.string.multiplayer_game_no_pts_same_ip_winner));
                messages.put("no.pts.reason.4.winner", MBilliard.getL18nString(R.string.multiplayer_game_no_pts_daily_limit_winner, latestResult.winnerDailyMatchLimit));
                messages.put("no.pts.reason.2.looser", MBilliard.getL18nString(R.string.multiplayer_game_no_pts_same_player_looser));
                messages.put("no.pts.reason.3.looser", MBilliard.getL18nString(R.string.multiplayer_game_no_pts_same_ip_looser));
                messages.put("no.pts.reason.4.looser", MBilliard.getL18nString(R.string.multiplayer_game_no_pts_daily_limit_looser, latestResult.looserDailyMatchLimit));

                String lastMatchMessage;
                // The first line is the win or loss header. A second line is appended depending on
                // gameResult, and any other result leaves only the header.
                if (latestResult.won) {
                    lastMatchMessage = MBilliard.getL18nString(R.string.multiplayer_game_over_winner);
                    if (latestResult.gameResult == MultiPlayerGame.GAME_RESULT_POINTS_UPDATED) {
                        int winnerPointsEarned = latestResult.pointsEarned;
                        lastMatchMessage += "\n" + MBilliard.getL18nString(R.string.multiplayer_game_over_pts_earned, winnerPointsEarned);
                    } else if (latestResult.gameResult == MultiPlayerGame.GAME_RESULT_NOPOINTS_DAILY_LIMIT) {
                        // Any literal "{0}" left in the looked-up winner text is replaced with the
                        // winner's daily match limit.
                        lastMatchMessage += "\n" + messages.get("no.pts.reason." + latestResult.gameResult + ".winner").replace("{0}", latestResult.winnerDailyMatchLimit + "");
                    } else if (latestResult.gameResult == MultiPlayerGame.GAME_RESULT_NOPOINTS_SAME_IP || latestResult.gameResult == MultiPlayerGame.GAME_RESULT_NOPOINTS_TOO_MANY_GAMES) {
                        lastMatchMessage += "\n" + messages.get("no.pts.reason." + latestResult.gameResult + ".winner");
                    }
                } else {
                    lastMatchMessage = MBilliard.getL18nString(R.string.multiplayer_game_over_looser);
                    final boolean pointsUpdated = latestResult.gameResult == MultiPlayerGame.GAME_RESULT_POINTS_UPDATED;
                    if (pointsUpdated) {
                        lastMatchMessage += "\n" + MBilliard.getL18nString(R.string.multiplayer_game_over_pts_lost);
                    } else if (latestResult.gameResult == MultiPlayerGame.GAME_RESULT_NOPOINTS_DAILY_LIMIT) {
                        lastMatchMessage += "\n" + messages.get("no.pts.reason." + latestResult.gameResult + ".looser").replace("\\{0\\}", latestResult.looserDailyMatchLimit + "");
                    } else if (latestResult.gameResult == MultiPlayerGame.GAME_RESULT_NOPOINTS_SAME_IP || latestResult.gameResult == MultiPlayerGame.GAME_RESULT_NOPOINTS_TOO_MANY_GAMES) {
                        lastMatchMessage += "\n" + messages.get("no.pts.reason." + latestResult.gameResult + ".looser");
                    }
                }
                //create dynamic layout to display the message
                this.lastMatchMessageWidth = Math.min(sceneWidth - 20 * 2, getStringWidth(lastMatchMessage));
                // This layout is rebuilt on every call, unlike the action layout below. Line
                // spacing is 1.2 times the font height.
                this.lastMatchInfoText = new StaticLayout(lastMatchMessage, this.textPaint, (int) this.lastMatchMessageWidth, Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);
            } else {
                this.lastMatchInfoText = null;
            }

            String actionMessage = this.game.infoMessage;
            // The action layout is rebuilt only when the game's message text differs from the text
            // already laid out, so an unchanged message reuses its layout from frame to frame.
            if (this.actionInfoText == null || !this.actionInfoText.getText().toString().equals(this.game.infoMessage)) {
                //create dynamic layout to display the message
                this.actionMessageWidth = Math.min(sceneWidth - 20 * 2, (getStringWidth(actionMessage) + 20));
                this.actionInfoText = new StaticLayout(this.game.infoMessage, this.textPaint,
                        (int) this.actionMessageWidth, Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);
            }
        } else {
            this.actionInfoText = null;
            this.lastMatchInfoText = null;
        }
    }

    /**
     * Input: string that shall be displayed.
     * Output: the length of the longest row, if the string parameter is divided
     * by "\n", of the string parameter.
     *
     * @param str string to be displayed
     * @return the length of the longest row, if the string parameter is divided by "\n", of the string parameter.
     */
    private float getStringWidth(String str) {
        // Returns 0 for null or empty input. Otherwise each newline-separated line is measured
        // with textPaint and the widest is kept; for "Win\nYou earned 12" the second line decides
        // the result.
        float textWidth = 0;
        if (str != null) {
            String[] splited = str.split("\n");
            for (int i = 0; i < splited.length; i++) {
                float width = this.textPaint.measureText(splited[i]);
                if (width > textWidth) {
                    textWidth = width;
                }
            }
        }

        return textWidth;
    }

    @Override
    public boolean drawScene(Canvas canvas) throws Exception {
        // The overlay is drawn only when the base class actually drew the table, and its result is
        // returned unchanged.
        boolean tableDrawn = super.drawScene(canvas);
        if (tableDrawn) {
            // Layouts are refreshed right before drawing so the boxes always match the game's
            // current messages.
            this.prepareInfoMessage();

            //draw info message
            if (this.actionInfoText != null) {
                float rx, ry, rw, rh;

                //draw middle floating info message
                rh = this.actionInfoText.getHeight() + 20;
                // The whole stack's height is the action box (text plus 20 padding), plus the
                // last-match box (text plus 20 padding) and a 20 px gap between the two.
                rh += (this.lastMatchInfoText != null) ? (this.lastMatchInfoText.getHeight() + 20 + 20) : 0; //+20 -> interspace, +20 -> padding
                // A won result also reserves room for the share button inside the last-match box.
                if (lastMatchInfoText != null && game.latestMatchResult.won) {
                    rh += shareBtnRect.height();
                }

                // Centres the stack vertically on the table. For example, with a table top of 40,
                // a height of 400 and rh of 160, the first box starts at y 160.
                ry = tableRect.top + (tableRect.height() - rh) / 2;

                //draw last match info message
                if (this.lastMatchInfoText != null) {
                    // The box is centred on the table and extends 10 px past the text on each
                    // side, which is why rw is the text width plus 20.
                    rx = tableRect.left + (tableRect.width() - lastMatchMessageWidth) / 2 - 10;
                    rw = lastMatchMessageWidth + 20;
                    // From here rh holds only this box's height, no longer the whole stack's.
                    rh = this.lastMatchInfoText.getHeight() + 20;
                    if (game.latestMatchResult.won) {
                        rh += shareBtnRect.height();
                    }
                    RectF lastMatchRect = new RectF(rx, ry, rx + rw, ry + rh); // border

                    //draw lastMatchInfoText region rect
                    canvas.drawRoundRect(lastMatchRect, 10, 10, this.infoMsgBgPaint);

                    //draw lastMatchInfoText multiline text with centered text alignment
                    canvas.save();
                    // Moves the canvas origin to the text's top-left corner, inside the 10 px
                    // border.
                    canvas.translate(rx + 10, ry + 10); // interspace between border and text
                    this.lastMatchInfoText.draw(canvas);
                    canvas.restore();

                    //draw share button
                    if (game.latestMatchResult.won) {
                        // Centres the button horizontally under the text and places it 5 px above
                        // the box's bottom edge.
                        float sbX = lastMatchRect.left + 10 + ((lastMatchInfoText.getWidth() - shareBtn.getWidth()) / 2);
                        float sbY = lastMatchRect.bottom - shareBtn.getHeight() - 5;
                        // shareBtnRect is only updated here, so after a lost match it keeps its
                        // last position and size; touch tests use it only after a won match.
                        shareBtnRect.set(sbX, sbY, sbX + shareBtn.getWidth(), sbY + shareBtn.getHeight());
                        canvas.save();
                        canvas.translate(sbX, sbY);
                        shareBtn.draw(canvas);
                        canvas.restore();
                    }

                    // The action box starts below this box, after a 20 px gap.
                    ry += (20 + rh);
                }

                //draw current action info message
                rh = this.actionInfoText.getHeight() + 20;
                rx = tableRect.left + (tableRect.width() - actionMessageWidth) / 2 - 10;
                rw = actionMessageWidth + 20;
                // Kept in a field so that, while choosing a hole, a tap inside this box ends the
                // choosing.
                currentMsgRect = new RectF(rx, ry, rx + rw, ry + rh); // border

                //draw actionInfoWidget region rect
                canvas.drawRoundRect(currentMsgRect, 10, 10, this.infoMsgBgPaint);

                //draw actionInfoWidget multiline text with centered text alignment
                canvas.save();
                canvas.translate(rx + 10, ry + 10); // interspace between border and text
                this.actionInfoText.draw(canvas);
                canvas.restore();
            }

            //calculate player labels rects
            float x1, y1, x2, y2;
            // Each label is 30% of the table width wide and 20 density-scaled pixels tall.
            float pw = tableRect.width() * 0.30f;
            float ph = 20 * AbstractPoolGameUI.localDensity;

            // Player one's label ends left of centre, leaving 5% of the table width plus 1.5 icon
            // widths for the ball-type icon; player two's mirrors it. For example, with table left
            // 0, width 800 and an icon 20 wide, pw is 240, x1 is 90 (so the label ends at 330),
            // and x2 is 470.
            x1 = tableRect.left + tableRect.width() / 2 - tableRect.width() * 0.05f - pw - fullBallsIcon.getWidth() * 1.5f;
            y1 = tableRect.top + tableRect.height() * 0.05f - ph / 2;
            RectF p1Rect = new RectF(x1, y1, x1 + pw, y1 + ph);

            x2 = tableRect.left + tableRect.width() / 2 + tableRect.width() * 0.05f + fullBallsIcon.getWidth() * 1.5f;
            RectF p2Rect = new RectF(x2, y1, x2 + pw, y1 + ph);

            //draw player1 label (center top)
            if (this.game.gameInfo.player1 != null) {
                // Clipping to the label rect cuts off text that does not fit. The clip is reset to
                // the full scene right after the text is drawn.
                canvas.clipRect(p1Rect, Region.Op.REPLACE);
                String player1 = "";
                // Trimmed names longer than 17 characters are cut to 17 and marked with a trailing
                // "~".
                if (this.game.gameInfo.player1.trim().length() > 17) {
                    player1 = this.game.gameInfo.player1.trim().substring(0, 17) + "~";
                } else {
                    player1 = this.game.gameInfo.player1.trim();
                }

                float p1textWidth = this.playerLabelsPaint.measureText(player1);

                // The label paint is shared by both players, so colour and bold are set before
                // each label to avoid carrying over the previous player's style.
                this.playerLabelsPaint.setColor(this.game.isPlayerOnTheMove(this.game.gameInfo.player1) ? this.highlightPlayerColor : Color.WHITE);
                this.playerLabelsPaint.setFakeBoldText(this.game.isPlayerOnTheMove(this.game.gameInfo.player1) ? true : false);
                // Player one's text is right-aligned against the centre gap, while player two's
                // starts at x2. The baseline is chosen so the ascent is centred within ph.
                canvas.drawText(player1, p1Rect.right - p1textWidth, y1 + ph - (ph - Math.abs(this.playerLabelsPaint.ascent())) / 2, this.playerLabelsPaint);
                canvas.clipRect(0, 0, sceneWidth, sceneHeight, Region.Op.REPLACE);

                //draw player one balls type
                if ("p".equals(this.game.bs1.ballsType)) {
                    canvas.drawBitmap(fullBallsIcon, p1Rect.right + fullBallsIcon.getWidth() * 0.25f, y1 + ph / 2 - fullBallsIcon.getHeight() * 0.35f, null);
                } else if ("o".equalsIgnoreCase(this.game.bs1.ballsType)) {
                    canvas.drawBitmap(stripedBallsIcon, p1Rect.right + stripedBallsIcon.getWidth() * 0.25f, y1 + ph / 2 - stripedBallsIcon.getHeight() * 0.35f, null);
                }
            }

            //draw player2 label (center top)
            if (this.game.gameInfo.player2 != null) {
                canvas.clipRect(p2Rect, Region.Op.REPLACE);
                String player2;
                if (this.game.gameInfo.player2.trim().length() > 17) {
                    player2 = this.game.gameInfo.player2.trim().substring(0, 17) + "~";
                } else {
                    player2 = this.game.gameInfo.player2.trim();
                }
                this.playerLabelsPaint.setColor(this.game.isPlayerOnTheMove(this.game.gameInfo.player2) ? this.highlightPlayerColor : Color.WHITE);
                this.playerLabelsPaint.setFakeBoldText(this.game.isPlayerOnTheMove(this.game.gameInfo.player2) ? true : false);
                canvas.drawText(player2, x2, y1 + ph - (ph - Math.abs(this.playerLabelsPaint.ascent())) / 2, this.playerLabelsPaint);
                canvas.clipRect(0, 0, sceneWidth, sceneHeight, Region.Op.REPLACE);

                //draw player two balls type
                if ("p".equals(this.game.bs2.ballsType)) {
                    // Player two's icon ends a quarter icon width left of the label start,
                    // mirroring player one's.
                    canvas.drawBitmap(fullBallsIcon, x2 - fullBallsIcon.getWidth() * 1.25f, y1 + ph / 2 - fullBallsIcon.getHeight() * 0.35f, null);
                } else if ("o".equalsIgnoreCase(this.game.bs2.ballsType)) {
                    canvas.drawBitmap(stripedBallsIcon, x2 - stripedBallsIcon.getWidth() * 1.25f, y1 + ph / 2 - stripedBallsIcon.getHeight() * 0.35f, null);
                }
            }
            // Guarantees a full-scene clip before the hole pointer and timer are drawn, whichever
            // labels were drawn.
            canvas.clipRect(0, 0, sceneWidth, sceneHeight, Region.Op.REPLACE);

            //draw pointer to the chosen final hole
            int holeIndex = this.game.currentFinalHoleIndex;
            // A negative index means no final hole is chosen. Every hole whose bname ends with the
            // index digits gets an arrow.
            if (holeIndex >= 0) {
                for (Ball hole : MultiPlayerGame.crneRupe) {
                    if (hole.bname.endsWith("" + holeIndex)) {
                        this.drawHolePointer(hole, canvas);
                    }
                }
            }

            // text timer & status text
            if ((this.game.controlMode == ControlMode.AIMING_AND_SHOOTING || this.game.controlMode == ControlMode.MOVE_WHITE) && this.game.timer.getTimeLeft() < 25) {
                this.drawTimer(canvas);
            } else if (this.game.statusMessage != null) {
                float textHeight = this.statusMsgPaint.getTextSize();
                float labelHeight = 25 * AbstractPoolGameUI.localDensity;
                // Places the baseline so the text is vertically centred in a 25 density-scaled
                // pixel strip at the top of the scene.
                float textY = labelHeight - (labelHeight - textHeight) / 2 - this.statusMsgPaint.descent();
                // Centred horizontally across the whole scene, not just the table.
                canvas.drawText(this.game.statusMessage, (sceneWidth - this.statusMsgPaint.measureText(this.game.statusMessage)) / 2, textY, this.statusMsgPaint);
            }
        }
        return tableDrawn;
    }

    /**
     * draw the current countdown time in the permited area
     *
     * @param canvas
     */
    private void drawTimer(Canvas canvas) {
        // The timer background is centred horizontally, with its vertical centre at y 10. The icon
        // sits 5 px to its left and the whole-number time left is drawn 5 px to its right at
        // baseline 15.
        float tx = (sceneWidth - this.timerBgImg.getWidth()) / 2;
        float ty = 10 - this.timerBgImg.getHeight() / 2;

        canvas.drawBitmap(this.timerIconImg, tx - this.timerIconImg.getWidth() - 5, 10 - this.timerIconImg.getHeight() / 2, null);
        canvas.drawBitmap(this.timerBgImg, tx, ty, null);
        canvas.drawText("" + (int) this.game.timer.getTimeLeft(), tx + this.timerBgImg.getWidth() + 5, 15, this.statusMsgPaint);

        float tleft = this.game.timer.getTimeLeft();
        // The bar is clipped to the fraction of time left; with 10 of 30 left only the first
        // third of the bar image shows.
        float progress = tleft / Timer.totalTime;

        // The bar is drawn at full size, but only the part inside this rect, sized by progress, is
        // shown.
        RectF rect = new RectF(tx, ty, tx + this.timerBarImg.getWidth() * progress, ty + this.timerBarImg.getHeight());
        canvas.clipRect(rect);
        canvas.drawBitmap(this.timerBarImg, tx, ty, null);
    }


    /**
     * Draws an animated arrow pointing at the given hole.
     *
     * @param hole
     * @param canvas
     */
    private void drawHolePointer(Ball hole, Canvas canvas) {
        // The direction points from the table centre toward the hole, so the arrow lies on the
        // table side of the pocket.
        IBVector direction = getDirectionToHole(hole);
        float sizeFactor = 20f;

        //_-*--- start from left to the right -----*-_

        PointF start = new PointF((float) ((hole.position.x * factor) - (direction.i * hole.radius * factor) + (direction.i * Math.sin(this.lastHolePointerCount) * sizeFactor / 3)),
                (float) ((hole.position.y * factor) - (direction.j * hole.radius * factor) + (direction.j * Math.sin(this.lastHolePointerCount) * sizeFactor / 3)));
        // start is the hole's edge facing the table centre, in table units scaled by factor, and
        // it wobbles along the direction by sin(phase) times 20/3 (about ±6.7 px). Adding the
        // table origin turns it into scene pixels.
        start.x += tableRect.left;
        start.y += tableRect.top;

        // Before rotation the arrow's tip is at start and its body lies above it: a head 40 px
        // wide and 20 px tall, then a shaft 20 px wide and 20 px tall. Unrotated, it points down.
        PointF pleft = new PointF(start.x - sizeFactor, start.y - sizeFactor);
        PointF pleft_inner = new PointF(start.x - (sizeFactor / 2), start.y - sizeFactor);
        PointF pleft_top = new PointF(start.x - (sizeFactor / 2), start.y - (2 * sizeFactor)); // top
        PointF pright_top = new PointF(start.x + (sizeFactor / 2), start.y - (2 * sizeFactor));
        PointF pright_inner = new PointF(start.x + (sizeFactor / 2), start.y - sizeFactor);
        PointF pright = new PointF(start.x + sizeFactor, start.y - sizeFactor);
        Path path = new Path();
        path.moveTo(start.x, start.y);
        path.lineTo(pleft.x, pleft.y);
        path.lineTo(pleft_inner.x, pleft_inner.y);
        path.lineTo(pleft_top.x, pleft_top.y);
        path.lineTo(pright_top.x, pright_top.y);
        path.lineTo(pright_inner.x, pright_inner.y);
        path.lineTo(pright.x, pright.y);
        path.lineTo(start.x, start.y);

        // atan2 minus 90 degrees turns the downward shape toward the hole. For direction (0,1) the
        // angle is 0 and the arrow stays pointing down. For (-0.71,-0.71) atan2 gives -135, so the
        // rotation is -225 degrees, which turns the tip direction (0,1) into (-0.71,-0.71).
        float angle = (float) IBMath.toDegrees(Math.atan2(direction.j, direction.i)) - 90;
        Matrix transMatrix = new Matrix();
        transMatrix.postRotate(angle, start.x, start.y);
        path.transform(transMatrix);
        canvas.drawPath(path, this.finalHoleMarkPaint);
        // With a step of 0.1, the sine wobble repeats about every 63 drawn pointers.
        this.lastHolePointerCount = this.lastHolePointerCount + 0.1f;
    }

    /**
     * gets a normalized direction vector which shows in the direction of the given hole
     *
     * @param hole
     */
    private IBVector getDirectionToHole(Ball hole) {
        // Each component is -1, 0 or 1, found by comparing rounded coordinates of the hole and the
        // table centre. A corner hole above and left of centre gives (-1,-1), normalized to about
        // (-0.71,-0.71). A hole with the same rounded x as the centre gives (0,±1).
        int i = 0;
        int j = 0;
        if (Math.round(MultiPlayerGame.tableCenter.x) > Math.round(hole.position.x)) {
            i = -1;
        } else if (Math.round(MultiPlayerGame.tableCenter.x) < Math.round(hole.position.x)) {
            i = 1;
        }
        if (Math.round(MultiPlayerGame.tableCenter.y) > Math.round(hole.position.y)) {
            j = -1;
        } else if (Math.round(MultiPlayerGame.tableCenter.y) < Math.round(hole.position.y)) {
            j = 1;
        }
        return new IBVector(i, j).normalize();
    }

    //######################
    //#   USER INPUT BEGIN   #
    //######################

    /**
     * Input control handler
     */
    protected OnTouchListener gameControlTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            // Only ACTION_DOWN triggers actions, but every event is reported as consumed.
            if (me.getAction() == MotionEvent.ACTION_DOWN) {
                // While choosing a hole, a tap within twice a hole's scaled radius of its centre
                // selects that hole, and the break keeps it to the first match.
                if (game.getControlMode() == ControlMode.CHOOSE_HOLE) {
                    //if one of the hole images is touched
                    DPoint tapPoint = new DPoint(me.getX(), me.getY());
                    for (Ball hole : MultiPlayerGame.crneRupe) {
                        // Converts the hole to screen pixels with the same scale and table offset
                        // used when drawing.
                        DPoint hp = new DPoint(tableRect.left + hole.position.x * AbstractPoolGameUI.factor, tableRect.top + hole.position.y * AbstractPoolGameUI.factor);
                        if (hp.getDistance(tapPoint) < hole.radius * AbstractPoolGameUI.factor * 2) { // 2 * radius -> simply a measure to detect if pointer is near
                            // The hole index is the digit after the "h" of the hole name.
                            final int holeIndex = Integer.parseInt("" + hole.bname.charAt(1));
                            //choose the touched hole as final hole
                            game.setFinalHole(holeIndex);
                            break;
                        }
                    }

                    // Checked after the hole loop, so a single tap can set a hole and finish the
                    // choosing if the two areas overlap.
                    if (currentMsgRect != null && currentMsgRect.contains(me.getX(), me.getY())) {
                        game.finalHoleChoosingFinished();
                    }

                    // Outside the choosing mode, taps drive the share button or the start action
                    // instead.
                    return true;
                } else {
                    // The share button is there only while a won match's result is shown.
                    if (game.latestMatchResult != null && game.latestMatchResult.won && shareBtnRect.contains(me.getX(), me.getY())) {
                        ((MBilliardBasicActivity) getContext()).share();
                    } else if (game.infoMessageAction == MultiPlayerGame.ACTION_START_GAME) {
                        // Starting needs at least one credit on the logged-in player; without
                        // credits the match-limit info is shown and no start message is sent.
                        boolean hasTokens = MBilliardSettings.getSettings().getLoggedInPlayer().credits > 0;
                        if (!hasTokens) {
                            showMatchLimitInfo();
                        } else {
                            game.sendStartMessage();
                            // Switching the message to ACTION_NONE stops further taps from sending
                            // the start message again.
                            game.setInfoMessage(MBilliard.getL18nString(R.string.multiplayer_game_waiting_opponent_start), MultiPlayerGame.ACTION_NONE, null);
                        }
                    }
                }
            }
            return true;
        }
    };

    //######################
    //#   USER INPUT END     #
    //######################

    /*
     * (non-Javadoc)
     * @see com.galvitix.mbilliard.AbstractPoolGameUI#disableStickControl()
     */
    @Override
    public void disableStickControl() {
        // Routes taps to the overlay listener above; enableStickControl hands them back to the
        // base class's stick listener.
        this.setOnTouchListener(this.gameControlTouchListener);
    }

    /*
     * (non-Javadoc)
     * @see com.galvitix.mbilliard.AbstractPoolGameUI#enableStickControl()
     */
    @Override
    public void enableStickControl() {
        this.setOnTouchListener(this.stickControlTouchListener);
    }

    /**
     * Plays the win sound.
     */
    public void playWinSound() {
        // Plays the win sound at full volume on both channels.
        MBilliard.playSound(this.soundWin, 1.0f, 1.0f);
    }

    /**
     * Plays the loose sound.
     */
    public void playLooseSound() {
        // Plays the loss sound at full volume on both channels.
        MBilliard.playSound(this.soundLose, 1.0f, 1.0f);
    }

    /**
     * Shows disconnected dialog to the user
     */
    protected void showDisconnectedDialog() {
        try {
            final MBilliardBasicActivity activity = (MBilliardBasicActivity) this.getContext();

            // runOnUiThread lets this be called from any thread, since dialogs must be built and
            // shown on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No dialog is built for an activity that is already finishing.
                    if (!activity.isFinishing()) {
                        AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setMessage(activity.getString(R.string.multiplayer_connection_failed));
                        alert.setButton(activity.getString(R.string.multiplayer_room_exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The exit button closes the activity.
                                activity.finish();
                            }
                        });
                        // The activity keeps a reference to the dialog in its dialog field.
                        activity.dialog = alert; //put reference to activity object
                        alert.show();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception, such as a context that is not an MBilliardBasicActivity, is printed
            // and no dialog is shown.
            e.printStackTrace();
        }
    }


}
