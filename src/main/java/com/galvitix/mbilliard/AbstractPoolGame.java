/*
 * Simulates a top-down pool table. Static setup builds the hole positions, the cushion loops, the
 * round corner obstacles and the bounding rectangles once, and every instance shares them. Each
 * instance racks the balls and starts a background thread that calls update and updateUI about
 * every 30 ms. Each update turns the stick while an arrow is held, then moves every ball one step:
 * it finds the nearest cushion or ball contact, then reflects the ball or exchanges velocities and
 * applies friction. A pocketed ball is animated into its hole and then stored. When nothing moves
 * any more, the subclass gets moveFinished with a pocket log, a positions string and the first
 * thing the white touched; setupNextMove reads strings in the same formats back to rebuild a
 * table, and hitWhite or makeMove starts the next shot.
 */
package com.galvitix.mbilliard;

import android.graphics.Color;

import com.galvitix.mbilliard.math.DPoint;
import com.galvitix.mbilliard.math.IBMath;
import com.galvitix.mbilliard.math.IBVector;
import com.galvitix.mbilliard.math.Line;
import com.galvitix.mbilliard.math.Rectangle;
import com.galvitix.mbilliard.math.Segment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The geometry lists and the shared Ball objects are static, so all instances see the same balls
 * and positions; kugleNaStolu, arrivingBalls and the shot state are per instance.
 */
public abstract class AbstractPoolGame  {


    /**
     * Closed loop of 28 segments, c1 to c28 and back to c1, that ball centres are tested against
     * in checkLineCollisions; each c point is a cushion or hole point shifted by br, brc or
     * cornerOffset.
     */
    protected static List<Segment> controlLines = new ArrayList<Segment>();
    /**
     * Closed outline of 36 segments through the t and r points in the order listed in setupTable,
     * ending back at t1.
     */
    protected static List<Segment> tableLines = new ArrayList<Segment>();

    /**
     * Holds bijela at index 0 and the 15 racked balls at indices 1 to 15. After the 14 named balls
     * are added, crna is inserted at index 5, which resetBalls places as the middle ball of the
     * third row (indices 4, 5, 6).
     */
    protected static List<Ball> kugle = new ArrayList<Ball>();
    /**
     * Six hole circles at h1 to h6, each of radius pocketRadius - 0.1; isInHole counts a ball as
     * pocketed when its centre lies inside one of them.
     */
    public static List<Ball> crneRupe = new ArrayList<Ball>();

    /**
     * Sixteen circles of radius br on the twelve r points and on t5, t8, t17 and t20, the corners
     * of the two side holes; checkLineCollisions bounces balls off them as round cushion tips.
     */
    private static List<Ball> edgeBalls =  new ArrayList<Ball>();

    /**
     * These are float literals widened to double, so d holds the float rounding of 3.2 (about
     * 3.2000000477), not the exact double 3.2; the same holds for the fields below.
     */
    protected static double d = 3.2f;
    public static double tw = 55.45f;
    protected static double th = 33f;
    protected static double bw = 0.80f;
    protected static double br = 1f;

    /**
     * Added to every hole point in setupTable, so the whole table layout is shifted by these
     * amounts.
     */
    protected static double xOffset = 1.75f;
	protected static double yOffset =1.75f;

    public   static DPoint tableCenter;

    /**
     * Relies on d and br being initialised above. With defaults, pocketRadius = 3.2 / (2 * 0.7071)
     * ≈ 2.263 and cornerOffset = 1 * tan(22.5°) ≈ 0.414.
     */
    private static double pocketRadius = d/(2.0*Math.cos(Math.PI / 4));
    private static double cornerOffset = br * Math.tan(Math.PI / 8);

    /**
     * Built from c points in setupTable. checkLineCollisions skips all cushion tests for a move
     * whose two end points both lie inside it.
     */
    private static Rectangle tableBounds;
    /**
     * tableBounds grown by 2 * br on every side. The code treats tl and tr as the larger-y corners
     * and bl and br as the smaller-y ones.
     */
    protected static Rectangle outerBound;

    /**
     * Shared across instances and created only with the first filling of kugle. prozirna is not in
     * kugle; it is the pointer ball that findWhiteProjection moves and colours.
     */
    protected static Ball bijela = null;
    protected static Ball crna = null;
    protected static Ball prozirna = null;

    /**
     * Static guard, so setupTable runs once per process even when several games are created; it
     * becomes true only at the end of setupTable.
     */
    public static boolean tableReady = false;

    protected AbstractPoolGameUI gameUI = null;

    /**
     * Each cushion hit removes speed / 5, so a ball keeps 80% of its speed.
     */
    private double edgeFrictionFactor = 5.0;

    /**
     * Balls that are still in play. moveBalls removes pocketed balls, and setupNextMove rebuilds
     * the list from a positions string.
     */
    protected List<Ball> kugleNaStolu = new ArrayList<Ball>();

    public void setGameUI(AbstractPoolGameUI gameUI) {
        this.gameUI = gameUI;
    }

    private CanvasThread canvasThread;

    /**
     * Steps run in a fixed order: the balls are created once, then the table is set up, because
     * resetBalls reads tableBounds. The thread starts last, so update can run as soon as
     * construction ends. addBall can use colors because instance field initialisers run before
     * this body.
     */
    public AbstractPoolGame(){
        if(kugle.size()==0){
            prozirna = new Ball("prozirna", Color.WHITE);
            crna = new Ball("crna", Color.parseColor("#444444"));
            bijela = new Ball("bijela", Color.WHITE);
            kugle.add(bijela);
            String[] kNames = new String[]{"p1","o1","p2","p3","o2","o3","p4","o4","p5","p6","o5","p7","o6","o7"};
            for(int i=0;i<kNames.length;i++){
                addBall(kNames[i]);
            }
            //crna ide na sredinu trokuta
            kugle.add(5, crna);
        }
        if(!tableReady){
            setupTable();
        }
        resetBalls(0, 0);
        canvasThread = new CanvasThread();
    }

    /**
     * Direction to hole util method.
     *
     * @return Vector indicating the direction to the hole specified
     */
    public IBVector getDirectionToHole(Ball hole){
        // Each component becomes -1, 0 or 1 by comparing rounded coordinates, then the vector is
        // normalised. A corner hole up and left of the centre gives (-1,-1), about
        // (-0.707,-0.707). Side holes have the same x as tableCenter, so they give (0,±1).
        int i=0,j=0;

        if(Math.round(tableCenter.x)>Math.round(hole.position.x))i=-1;
        else if(Math.round(tableCenter.x)<Math.round(hole.position.x))i=1;

        if(Math.round(tableCenter.y)>Math.round(hole.position.y))j=-1;
        else if(Math.round(tableCenter.y)<Math.round(hole.position.y))j=1;

        return new IBVector(i,j).normalize();
    }

    /**
     * Racks 15 balls in a triangle of rows of 1 to 5. The random offsets shift the whole rack, and
     * every ball in kugle is set back to radius br, visible, at rest and ON_TABLE.
     */
    protected void resetBalls(double randomXOffset,double randomYOffset) {

        kugleNaStolu.clear();
        // Clearing this drops any ball still in its hole animation, so the animation cannot move a
        // ball after it has been re-racked.
        arrivingBalls.clear();

        double yp = th/2.0f + pocketRadius+randomYOffset;
        double xp = tableBounds.tl.x + xOffset + 10*br + randomXOffset;
        int index =1;
        // Each row moves 2 * br towards smaller x, and its first y is centre - (i+1) * br, so rows
        // stay centred. With br = 1, row 1 sits at centre - 1 and centre + 1, and row 2 at centre
        // - 2, centre and centre + 2.
        for(int i =0;i<5;i++){
            for(int j=0;j<i+1;j++){
                Ball ball = kugle.get(index);
                ball.position=new DPoint(xp,yp);
                kugleNaStolu.add(ball);
                yp=yp+br*2;
                index++;
            }
            xp=xp-br*2;
            yp = th/2.0f + pocketRadius- (i+1)*br + randomYOffset;
        }
        // The white starts at 0.7 of the table width from tableBounds.tl.x, on the same y line as
        // the apex ball when randomYOffset is 0.
        bijela.position = new DPoint(tableBounds.tl.x + tw*0.7f ,th/2.0f + pocketRadius);
        kugleNaStolu.add(bijela);

        Iterator<Ball> iterator = kugle.iterator();
        while(iterator.hasNext()){
            Ball ball= iterator.next();
            ball.radius = br;
            ball.visible = true;
            ball.speed = 0;
            ball.ballState = BallState.ON_TABLE;
        }

    }

    /**
     * Builds all static geometry from d, tw, th, bw, br and the offsets: six hole centres, then
     * four points around each hole (t), cushion end points pushed out by bw (r), the control
     * points (c) inset for ball centres, then the segment loops, the hole balls, the edge balls
     * and the rectangles.
     */
    protected static void setupTable(){

        DPoint h1 = new DPoint( pocketRadius,  pocketRadius);
        // Side holes sit at half the width and are pushed outward by d/2 from the corner holes' y,
        // so they lie further out than the corner holes.
        DPoint h2 = new DPoint( tw/2f,  pocketRadius - d/2f);
        DPoint h3 = new DPoint( tw -  pocketRadius,  pocketRadius);
        DPoint h4 = new DPoint( tw -  pocketRadius,  th -  pocketRadius);
        DPoint h5 = new DPoint( tw/2f,  th -  pocketRadius + d/2f);
        DPoint h6 = new DPoint( pocketRadius,  th -  pocketRadius);

        DPoint[] hps = new DPoint[]{h1,h2,h3,h4,h5,h6};

        for(int i=0;i<hps.length;i++){
            hps[i].x+=xOffset;
            hps[i].y+=yOffset;
        }

        // x is that of the top side hole, and y is halfway between h2 and h4.
        tableCenter = new DPoint(h2.x,h2.y + (h4.y - h2.y)/2.0);

        //rupa 1
        DPoint t1 = new DPoint(h1.x,				 h1.y +  pocketRadius);
        // Around each corner hole the four t points lie pocketRadius from its centre, one along
        // each axis; around each side hole they are the corners of a square of half-side d/2.
        DPoint t2 = new DPoint(h1.x -  pocketRadius, h1.y);
        DPoint t3 = new DPoint(h1.x,			     h1.y -  pocketRadius);
        DPoint t4 = new DPoint(h1.x +  pocketRadius, h1.y);


        //rupa 2
        DPoint t5 = new DPoint(h2.x - d/2f,  h2.y + d/2f);
        DPoint t6 = new DPoint(h2.x - d/2f,  h2.y - d/2f);
        DPoint t7 = new DPoint(h2.x + d/2f,  h2.y - d/2f);
        DPoint t8 = new DPoint(h2.x + d/2f,  h2.y + d/2f);


        //rupa 3
        DPoint t9 = new DPoint(h3.x -  pocketRadius, h3.y);
        DPoint t10 = new DPoint(h3.x,				 h3.y -  pocketRadius);
        DPoint t11 = new DPoint(h3.x +  pocketRadius, h3.y);
        DPoint t12 = new DPoint(h3.x,				 h3.y +  pocketRadius);

        //rupa 4
        DPoint t13 = new DPoint(h4.x,				 h4.y -  pocketRadius);
        DPoint t14 = new DPoint(h4.x +  pocketRadius, h4.y);
        DPoint t15 = new DPoint(h4.x,				 h4.y +  pocketRadius);
        DPoint t16 = new DPoint(h4.x -  pocketRadius, h4.y);

        //rupa 5
        DPoint t17 = new DPoint(h5.x + d/2f,  h5.y - d/2f);
        DPoint t18 = new DPoint(h5.x + d/2f,  h5.y + d/2f);
        DPoint t19 = new DPoint(h5.x - d/2f,  h5.y + d/2f);
        DPoint t20 = new DPoint(h5.x - d/2f,  h5.y - d/2f);

        //rupa 6
        DPoint t21 = new DPoint(h6.x + pocketRadius, h6.y);
        DPoint t22 = new DPoint(h6.x,				 h6.y +  pocketRadius);
        DPoint t23 = new DPoint(h6.x -  pocketRadius, h6.y);
        DPoint t24 = new DPoint(h6.x,				 h6.y -  pocketRadius);


        // Each r point is a t point moved bw along both axes, giving the ends of the straight
        // cushion runs between holes.
        DPoint r1 = new DPoint(t4.x +  bw, t4.y +  bw);
        DPoint r2 = new DPoint(t5.x -  bw, t5.y +  bw);
        DPoint r3 = new DPoint(t8.x +  bw, t8.y +  bw);
        DPoint r4 = new DPoint(t9.x -  bw, t9.y +  bw);
        DPoint r5 = new DPoint(t12.x -  bw, t12.y +  bw);
        DPoint r6 = new DPoint(t13.x -  bw, t13.y -  bw);
        DPoint r7 = new DPoint(t16.x -  bw, t16.y -  bw);
        DPoint r8 = new DPoint(t17.x +  bw, t17.y -  bw);
        DPoint r9 = new DPoint(t20.x -  bw, t20.y -  bw);
        DPoint r10 = new DPoint(t21.x +  bw, t21.y -  bw);
        DPoint r11 = new DPoint(t24.x +  bw, t24.y -  bw);
        DPoint r12 = new DPoint(t1.x +  bw, t1.y +  bw);


        // Diagonal length of a br-by-br square: with br = 1, brc ≈ 1.414.
        double brc = Math.sqrt(br*br+br*br);

        DPoint c1 = new DPoint(r12.x +  br,  r12.y -  br*cornerOffset);
        DPoint c2 = new DPoint(t2.x + brc,  t2.y);

        DPoint c3 = new DPoint(t3.x,				 t3.y + brc);
        DPoint c4 = new DPoint(r1.x - cornerOffset ,  r1.y +  br );
        DPoint c5 = new DPoint(r2.x + cornerOffset,  r2.y +  br);
        DPoint c6 = new DPoint(t5.x +  br,   t5.y + cornerOffset);

        DPoint c7 = new DPoint(t6.x +  br,   t6.y +  br);
        DPoint c8 = new DPoint(t7.x -  br,   t7.y +  br);
        DPoint c9 = new DPoint(t8.x -  br,   t8.y + cornerOffset);

        DPoint c10 = new DPoint(r3.x - cornerOffset,  r3.y +  br);
        DPoint c11 = new DPoint(r4.x + cornerOffset,  r4.y +  br);
        DPoint c12 = new DPoint(t10.x,				  t10.y + brc);

        DPoint c13 = new DPoint(t11.x - brc,  t11.y);
        DPoint c14 = new DPoint(r5.x -  br, r5.y - cornerOffset);
        DPoint c15 = new DPoint(r6.x -  br, r6.y + cornerOffset);

        DPoint c16 = new DPoint(t14.x - brc,  t14.y);
        DPoint c17 = new DPoint(t15.x,		  t15.y - brc);

        DPoint c18 = new DPoint(r7.x + cornerOffset,  r7.y - br);
        DPoint c19 = new DPoint(r8.x - cornerOffset,  r8.y - br);
        DPoint c20 = new DPoint(t17.x - br,   t17.y - cornerOffset);

        DPoint c21 = new DPoint(t18.x - br,   t18.y - br);
        DPoint c22 = new DPoint(t19.x + br,   t19.y - br);
        DPoint c23 = new DPoint(t20.x + br,   t20.y - cornerOffset);

        DPoint c24 = new DPoint(r9.x + cornerOffset,  r9.y - br);
        DPoint c25 = new DPoint(r10.x - cornerOffset,  r10.y - br);
        DPoint c26 = new DPoint(t22.x,		   t22.y - brc);

        DPoint c27 = new DPoint(t23.x + brc,   t23.y);
        DPoint c28 = new DPoint(r11.x + br,  r11.y + cornerOffset);

        // c1 is repeated at the end so the loop below closes the polygon; 29 points give 28
        // segments.
        DPoint [] cps  = new DPoint[]{c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,c14,c15,c16,c17,c18,c19,c20,c21,c22,c23,c24,c25,c26,c27,c28,c1};

        for(int i = 0;i<cps.length-1;i++){
            controlLines.add(new Segment(cps[i], cps[i+1]));
        }


        // t1 is repeated at the end so the loop closes; 37 points give 36 segments.
        DPoint[] tps = new DPoint[]{t1,t2,t3,t4,r1,r2,t5,t6,t7,t8,r3,r4,t9,t10,t11,t12,r5,r6,t13,t14,t15,t16,r7,r8,t17,t18,t19,t20,r9,r10,t21,t22,t23,t24,r11,r12,t1};

        for(int i = 0;i<tps.length-1;i++){
            tableLines.add(new Segment(tps[i], tps[i+1]));
        }

        // The loop creates six holes named h0 to h5 and fills crneRupe in the order h1 to h6,
        // which the next loop depends on when it copies the positions by index.
        for(int i=0;i<6;i++){
            Ball rupa =new Ball("h"+i,Color.parseColor("#ff0000"));
            rupa.radius= pocketRadius-0.1f;
            rupa.setColor(rupa.color, false);
            crneRupe.add(rupa);
        }

        //kalibriramo h1-h6 koji su pozicije rupa

        DPoint[] holes = new DPoint[]{h1,h2,h3,h4,h5,h6};

        for(int i=0;i<crneRupe.size();i++){
            Ball ball = crneRupe.get(i);
            // Coordinates are copied into the Ball's own position object rather than sharing the h
            // points.
            ball.position.x=holes[i].x;
            ball.position.y=holes[i].y;
        }

        // The edge balls share the r and t DPoint objects by reference (see createEdgeBall), so
        // moving one would move the other.
        edgeBalls.add(createEdgeBall(r11, br));
        edgeBalls.add(createEdgeBall(r10, br));
        edgeBalls.add(createEdgeBall(r9, br));
        edgeBalls.add(createEdgeBall(r8, br));

        edgeBalls.add(createEdgeBall(r7, br));
        edgeBalls.add(createEdgeBall(r6, br));
        edgeBalls.add(createEdgeBall(r5, br));

        edgeBalls.add(createEdgeBall(r4, br));
        edgeBalls.add(createEdgeBall(r3, br));
        edgeBalls.add(createEdgeBall(r2, br));
        edgeBalls.add(createEdgeBall(r1, br));

        edgeBalls.add(createEdgeBall(r12, br));

        //rupe
        edgeBalls.add(createEdgeBall(t20, br));
        edgeBalls.add(createEdgeBall(t17, br));
        edgeBalls.add(createEdgeBall(t5, br));
        edgeBalls.add(createEdgeBall(t8, br));

        //sad kalkuliramo rectangl tabele
        tableBounds = new Rectangle(new DPoint(c25.x ,c28.y), new DPoint(c18.x,c15.y), new DPoint(c11.x,c14.y), new DPoint(c4.x ,c1.y));
        // Copies the corners so that widening outerBound does not move tableBounds.
        outerBound = new Rectangle(tableBounds.tl.getCopy(), tableBounds.tr.getCopy(), tableBounds.br.getCopy(), tableBounds.bl.getCopy());
        //DODAJEM 2 BALL RADIJUSA NA vanjsku granicu
        outerBound.tl.x-=br * 2.0;
        outerBound.tl.y+=br * 2.0;
        outerBound.tr.x+=br * 2.0;
        outerBound.tr.y+=br * 2.0;
        outerBound.bl.x-=br * 2.0;
        outerBound.bl.y-=br * 2.0;
        outerBound.br.x+=br * 2.0;
        outerBound.br.y-=br * 2.0;

        DPoint[] points = new DPoint[]{r1,r2,r3,r4,r5,r6,r7,r8,r9,r10,r11,r12};
        // Set last, so the flag is only true once every list and rectangle above exists.
        tableReady = true;
    }

    /**
     * The ball name is "u" followed by the point's text form, and the ball keeps p itself as its
     * position.
     */
    private static Ball createEdgeBall(DPoint p,double radius){
        Ball ball =new Ball("u"+p,0xFFFF00);
        ball.radius=radius;
        ball.position=p;
        return ball;
    }

    /**
     * Names are a letter and one digit. The digit d selects colors[d-1], so p1 and o1 share a
     * colour. A 'p' name gives a FilledBall and an 'o' name an EmptyBall.
     */
    private  void addBall(String ballName){
        Ball ball = null;
        int clr;
        if(ballName.equals("crna")){
            clr=0;
            ball = new Ball(ballName, clr);
        }else{
            if(ballName.charAt(0)=='p'){
                //filled balls
                int no = Integer.parseInt(""+ballName.charAt(1));
                clr = colors[no-1];
                ball = new FilledBall(ballName, clr);

            }else if(ballName.charAt(0)=='o'){
                //empty balls
                int no = Integer.parseInt(""+ballName.charAt(1));
                clr = colors[no-1];
                ball = new EmptyBall(ballName, clr);
            }
        }
        kugle.add(ball);
    }


    private boolean running = false;
    /**
     * Holds "ball-hole;" entries appended during one shot; run clears it before each shot starts.
     */
    private String pocketedBalls="";
    /**
     * Name of the first ball the white touched in this shot, or "line" for a cushion; hitWhite
     * clears it.
     */
    private String firstHit = null;

    /**
     * Seven colours; addBall picks one by the digit in the ball name minus one.
     */
    private int[] colors=new int[]{
            Color.parseColor("#FFA810"),
            Color.parseColor("#1635b7"),
            Color.parseColor("#f22424"),
            Color.parseColor("#8e4fb5"),
            Color.parseColor("#ff5400"),
            Color.parseColor("#608027"),
            Color.parseColor("#86282f")
    };


    /**
     * Called by hitWhite; from the next frame moveBalls starts moving balls.
     */
    public void run(){
        running=true;
        pocketedBalls="";
    }

    /**
     * Also releases both held arrow flags and resets the rotation speed-up counter that update
     * uses, so the next aim starts slow.
     */
    public void stopRunning(){
        running=false;
        if(gameUI != null){
            gameUI.moveLeft = false;
            gameUI.moveRight = false;
            fineRotArrowTimeCount = 0;
        }
    }


    /**
     * Balls still in their drop animation, each paired with its hole; advanced every frame even
     * when running is false.
     */
    List<BallHolePair> arrivingBalls = new ArrayList<BallHolePair>();
    /**
     * When true, each running step first sleeps 100 ms on the canvas thread, so steps come at
     * least that far apart.
     */
    protected  boolean skipMoveFinish = false;

    /**
     * Collision sounds are played at most once every 50 ms; this time is set only when a sound is
     * played.
     */
    private long lastBallCollisionSoundTime = 0L;

    /**
     * One simulation step, called from update on the canvas thread.
     */
    private void moveBalls(){

        // Runs before the running check, so drop animations finish after a shot has stopped.
        handleArrivingBalls();

        if(running){

            if(skipMoveFinish){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            boolean hasMovingBalls=false;

            // Resets the per-step pair memory that moveBall uses so that two touching balls
            // exchange velocity only once per step.
            clearRememberedColisions();

            Iterator<Ball> iterator = kugleNaStolu.iterator();
            while(iterator.hasNext()){
                Ball ball = iterator.next();
                // Checked for each ball, so stopRunning from another thread ends the step
                // part-way.
                if(running){
                    boolean moved = moveBall(ball);
                    if(moved){
                        hasMovingBalls=true;
                        Ball rupa = isInHole(ball);
                        if(rupa!=null){

                            pocketedBalls +=ball.bname+"-"+rupa.bname+";";

                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while kugleNaStolu is being walked.
                            iterator.remove();
                            // The ball is put at the hole centre, pointed along the inverted hole
                            // direction and moved rupa.radius - ball.radius, about 2.163 - 1 =
                            // 1.163 with default sizes, before its animation starts.
                            ball.direction = getDirectionToHole(rupa).inverse();
                            BallHolePair bhp = new BallHolePair(ball, rupa);
                            ball.position = new DPoint(rupa.position.x,rupa.position.y);//SET TO HOLE
                            double d = rupa.radius - ball.radius;
                            ball.moveMe(d);
                            arrivingBalls.add(bhp);
                            if(gameUI != null){
                                // Volume runs from 0.2 at rest to 1.0 at the speed cap of 5; for
                                // example speed 2.5 gives 0.6.
                                float vol = (float) (0.2 + (ball.speed/5.0)*0.8);
                                gameUI.playBallDrop(vol);
                            }
                        }
                    }
                }
            }
            // The move ends on the first step in which no ball moved and none is still dropping
            // into a pocket, so every pocketed ball is stored by then. moveFinished gets the pocket
            // log "ball-hole;" pairs, the positions string and the first thing the white touched.
            if(!hasMovingBalls && arrivingBalls.isEmpty()){
                stopRunning();
                String bot = getBallsOnTable();
                moveFinished(pocketedBalls, bot, firstHit);
            }
        }
    }

    /**
     * Format is "name:x;y" for each ball, joined by "#" with no trailing separator; an empty table
     * gives "". setupNextMove parses this same format.
     */
    public String getBallsOnTable(){
        String bot="";
        Iterator<Ball> iterator = kugleNaStolu.iterator();
        while(iterator.hasNext()){
            Ball b = iterator.next();
             bot+=b.bname+":"+b.position.x+";"+b.position.y;
            if(iterator.hasNext())bot+="#";
        }
        return bot;
    }


    public abstract void moveFinished(String pocketedBalls,String positions,String firstHit);
    protected abstract void whiteBallMovingFinished();

    /**
     * Returns the first hole, in crneRupe order, whose centre is closer than its radius to the
     * ball's centre; a distance equal to the radius does not count.
     */
    private Ball isInHole(Ball ball ){
        Iterator<Ball> iterator = crneRupe.iterator();
        while(iterator.hasNext()){
            Ball ball1= iterator.next();
            if(IBMath.getDistance(ball1.position, ball.position)<ball1.radius){
                return ball1;
            }
        }
        return null;
    }

    /**
     * Returns {contact point, mirror Line} for the nearest cushion or edge-ball contact along
     * moveSegment, or null. The point is moved back slightly from the contact.
     */
    private Object[] checkLineCollisions(Ball ball, Segment moveSegment){
        // When both ends lie inside tableBounds the move is treated as unable to reach any
        // cushion, so it returns early.
        if(tableBounds.isPointInside(moveSegment.p1) && tableBounds.isPointInside(moveSegment.p2)){
            return null;
        }

        DPoint finalIntersection = null;
        Line signlineX = null;

        double moveLegnth = moveSegment.getLength();

        Iterator<Segment> iterator = controlLines.iterator();

        while(iterator.hasNext()){
            Segment line = iterator.next();
            DPoint intersect = moveSegment.intersectionWithSegment(line);

            // For a straight cushion the segment itself is the mirror line.
            Line reflectionLine = line;
            if(intersect!=null && !(IBMath.getDistance(intersect, line.p1)<cornerOffset)){
                if(IBMath.getDistance(intersect, line.p2)<cornerOffset){
                }
            }

            if(intersect!=null){
                // A contact at the start point keeps the ball where it is. Any other contact is
                // pulled back 0.000001 along the move so the ball stops just short of the line and
                // the next step does not start on it.
                if(IBMath.getDistance(intersect, ball.position)<=0.000001){
                    intersect=ball.position;
                }else{
                    intersect.x-=moveSegment.v.i*0.000001;
                    intersect.y-=moveSegment.v.j*0.000001;
                }

                //uzmem prvu presjecnu tocku
                if(finalIntersection==null || IBMath.getDistance(ball.position, intersect)<IBMath.getDistance(ball.position, finalIntersection)){
                    finalIntersection = intersect;
                    signlineX = reflectionLine;
                }
            }
        }



        //edge bals
        Iterator<Ball> iterator1 = edgeBalls.iterator();
        while(iterator1.hasNext()){
            Ball b= iterator1.next();

            double distanceToBall = IBMath.getDistance(ball.position, b.position);

            // If the gap between the two circles is longer than this move, they cannot meet, and
            // the edge ball is skipped.
            if(distanceToBall - ball.radius - b.radius>moveLegnth){
            }else{
                DPoint intersect = null;
                Line reflectionLine = null;

                IBVector perpedicularVector = moveSegment.getRealVector().getPerpenicularVector1();

                Line perpendLine = new Line(perpedicularVector,b.position);

                // bpi is the foot of the perpendicular from the edge ball's centre onto the move
                // path, and a is that centre's distance from the path.
                DPoint bpi = perpendLine.intersection(moveSegment);

                //udaljenost intersekcije kugle od centra
                double a = IBMath.getDistance(bpi, b.position);
                if(a<=b.radius){
                    //kugla sa rubom ima dodira
                    double c = b.radius;
                    // Half the chord the path cuts through the circle; for example radius 1 and a
                    // = 0.6 give b1 = 0.8. The entry point is bpi moved b1 back against the
                    // direction of motion.
                    double b1 = Math.sqrt(c*c - a*a);


                    //koristim vektor kretanja
                    IBVector back = moveSegment.getUnitVector().inverse();

                    intersect = new DPoint(bpi.x + back.i*b1,bpi.y + back.j*b1);

                    //intersekcija tockica ne pripada duzini na kojoj je kalkulirana
                    if(moveSegment.isPointInBounds(intersect)){
                        IBVector edgeBallReflectionVector = new IBVector(intersect.x - b.position.x,intersect.y - b.position.y);
                        // The mirror is the tangent at the contact, perpendicular to the radius
                        // from the edge ball's centre.
                        reflectionLine = new Line(edgeBallReflectionVector.getPerpenicularVector1(),intersect);
                    }else{
                        intersect = null;
                    }

                }

                if(intersect!=null){
                    if(IBMath.getDistance(intersect, ball.position)<=0.000001){
                        intersect=ball.position;
                    }else{
                        intersect.x-=moveSegment.v.i*0.000001;
                        intersect.y-=moveSegment.v.j*0.000001;
                    }



                    //uzmem prvu presjecnu tocku
                    if(finalIntersection==null || IBMath.getDistance(ball.position, intersect)<IBMath.getDistance(ball.position, finalIntersection)){
                        finalIntersection = intersect;
                        signlineX = reflectionLine;
                    }

                }

            }
        }

        if(finalIntersection!=null){
            return new Object[]{finalIntersection, signlineX };
        }

        return null;
    }

    /**
     * Returns {stop position, ball hit} for the nearest ball the moving ball would touch along
     * moveSegment, or null. Balls are treated as touching when their centres are closer than the
     * sum of their radii.
     */
    private Object[] checkBallCollisions(Ball ball, Segment moveSegment){
        Iterator<Ball> iterator = kugleNaStolu.iterator();

        Ball colided=null;
        DPoint point = null;

        while(iterator.hasNext()){
            Ball another = iterator.next();
            if(another!=ball){//ne gledam sebe

                DPoint finalPosition = null;
                boolean colision = false;

                double distanceToBall = IBMath.getDistance(ball.position, another.position);


                // If the balls are farther apart than the move length plus both radii, they cannot
                // touch, so no test is made.
                if(distanceToBall > moveSegment.getLength() + ball.radius + another.radius){
                }else{

                    // The end point already overlaps. The stop position is found from the foot of
                    // the perpendicular from the other centre onto the path, and a is never above
                    // the end point's distance. That distance is below c, so the square root is
                    // always real.
                    if(IBMath.getDistance(moveSegment.p2, another.position) < ball.radius + another.radius){
                        //ciljana tocka je vec unutar radijusa druge kugle
                        colision=true;

                        Line okomita = new Line(moveSegment.getRealVector().getPerpenicularVector1(), another.position);
                        Line putanja = new Line(moveSegment.getRealVector(), ball.position);

                        DPoint intersect = putanja.intersection(okomita);

                        double c = ball.radius + another.radius;
                        double a = IBMath.getDistance(intersect, another.position);
                        // For example, c = 2 and a = 1.2 give b = 1.6, so the centre stops 1.6
                        // before the foot, at exactly c from the other centre.
                        double b = Math.sqrt(c*c - a*a);

                        IBVector back = moveSegment.getUnitVector();
                        finalPosition = new DPoint(intersect.x - back.i*b,intersect.y - back.j*b);

                    }else{
                        //putanja moze dotaknuti kuglu usput

                        Line okomita = new Line(moveSegment.getRealVector().getPerpenicularVector1(), another.position);

                        // Here the closest point of the path must lie on the segment itself;
                        // otherwise the path never comes within c of the other ball.
                        DPoint intersect = moveSegment.intersectionWithLine(okomita);

                        if(intersect!=null){
                            if(IBMath.getDistance(intersect, another.position) < ball.radius + another.radius){
                                colision=true;

                                double c = ball.radius + another.radius;
                                double a = IBMath.getDistance(intersect, another.position);
                                double b = Math.sqrt(c*c -a*a);

                                IBVector back = moveSegment.getUnitVector();
                                finalPosition = new DPoint(intersect.x - back.i*b,intersect.y - back.j*b);

                            }
                        }


                    }

                }

                if(colision){

                    // Same start-point and 0.000001 pull-back rule as for cushion contacts.
                    if(IBMath.getDistance(finalPosition, ball.position)<=0.000001){
                        finalPosition=ball.position;
                    }else{
                        finalPosition.x-=moveSegment.v.i*0.000001;
                        finalPosition.y-=moveSegment.v.j*0.000001;
                    }



                    if(point==null){
                        point = finalPosition;
                        colided = another;
                    }else if(IBMath.getDistance(ball.position, finalPosition)<IBMath.getDistance(ball.position, point)){
                        point = finalPosition;
                        colided = another;
                    }
                }

            }
        }

        if(colided != null){
            return new Object[] {point, colided};
        }

        return null;
    }

    /**
     * Advances one ball by one step of length speed and returns false only for a ball that counts
     * as stopped. Below 0.0001 the speed is set to exactly 0.
     */
    private boolean moveBall(Ball ball){
        if(ball.speed>0.0001){
            DPoint oldPosition = ball.position.getCopy();

            // The planned move runs from the current position to position + direction * speed.
            // Collision tests may shorten it.
            Segment s = new Segment(ball.position, new DPoint(ball.position.x + ball.direction.i*ball.speed,ball.position.y + ball.direction.j*ball.speed));

            IBVector move = new IBVector(s.p2.x-s.p1.x, s.p2.y-s.p1.y);

            //dva moguca interrupta, i sa granom i sa collision bola
            Object[] cl = checkLineCollisions(ball,s);
            Object[] cb = checkBallCollisions(ball,s);

            boolean moveHandled = false;

            boolean clFirst = false;
            boolean cbFirst = false;

            if(cl!=null && cb!=null){
                DPoint cbPoint = (DPoint) cb[0];
                DPoint clPoint = (DPoint) cl[0];

                // Only a strictly nearer cushion contact wins, so at equal distance the ball
                // collision is handled.
                if(IBMath.getDistance(ball.position, clPoint)<IBMath.getDistance(ball.position, cbPoint)){
                    clFirst = true;
                }else{
                    cbFirst = true;
                }

            }else if(cl!=null){
                clFirst = true;
            }else if(cb!=null){
                cbFirst =true;
            }


            if(cbFirst){
                Ball collisionBall = (Ball) cb[1];
                ball.position = (DPoint) cb[0];
                // If the other ball already exchanged velocity with this ball in this step, the
                // ball only stops at contact; this prevents a second exchange that would undo the
                // first.
                if(collisionBall.alreadyColided!=ball){
                    ball.alreadyColided = collisionBall;
                    ballCollision(ball, collisionBall);
                }
                moveHandled = true;
                // Records what the white reaches first in this shot, needed for the foul check
                // outside this class.
                if(firstHit==null && ball == bijela){
                    firstHit = collisionBall.bname;
                }
            }else if(clFirst){

                DPoint intersection = (DPoint) cl[0];
                Line intersectingSegments = (Line) cl[1];

                moveHandled = handleLineCollisions(ball,intersectingSegments,intersection,move);

                if(firstHit==null && ball == bijela){
                    firstHit = "line";
                }
            }

            // With no contact, the ball travels the full planned step.
            if(!moveHandled ){
                ball.position = s.p2;
            }

            slowDownBall(ball);

            // Rotation uses the distance actually travelled, which is shorter than speed when the
            // move stopped at a contact.
            double dx = (ball.position.x - oldPosition.x);
            double dy = (ball.position.y - oldPosition.y);
            double d = Math.sqrt(dx*dx + dy*dy);

            ball.applyRot(d);

            return true;
        }
        ball.speed=0;
        return false;
    }

    /**
     * Each velocity is split into the part along the line between centres and the remainder. The
     * balls swap their along-centre parts, at 90% strength, and keep their remainders. For
     * example, b1 moving at 2 straight into a ball at rest leaves b1 with speed 0 and gives b2
     * speed 1.8.
     */
    private void ballCollision(Ball b1, Ball b2){

        IBVector spojnica = new IBVector(b2.position.x-b1.position.x, b2.position.y-b1.position.y);


        IBVector b1speed = new IBVector(b1.direction.i*b1.speed, b1.direction.j*b1.speed);
        IBVector b2speed = new IBVector(b2.direction.i*b2.speed, b2.direction.j*b2.speed);

        IBVector b1s = b1speed.projectTo(spojnica);
        IBVector b2s = b2speed.projectTo(spojnica);

        // projectTo returns null when the projection is zero, for example for a ball at rest; null
        // is treated as no component along the centres.
        if(b1s==null)b1s = new IBVector(0, 0);
        if(b2s==null)b2s = new IBVector(0, 0);

        IBVector b1o = new IBVector(b1speed.i - b1s.i, b1speed.j - b1s.j);
        IBVector b2o = new IBVector(b2speed.i - b2s.i, b2speed.j - b2s.j);

        //ODE DODAM FRIKSIJU KAD SE KOLIDIRA
        double pf = 0.90f;
        b1s.i*=pf;
        b1s.j*=pf;
        b2s.i*=pf;
        b2s.j*=pf;

        IBVector b1final = b2s.sum(b1o);
        b1.speed = b1final.getLength();
        b1.direction = b1final.normalize();

        IBVector b2final = b1s.sum(b2o);
        b2.speed = b2final.getLength();
        b2.direction = b2final.normalize();

        long now = System.currentTimeMillis();
        if(MBilliard.soundsOn){
            if(lastBallCollisionSoundTime<now-50){
                // Loudness comes from the two scaled along-centre parts added together, capped at
                // 5, so volume runs from 0 to 1.
                IBVector colisionPower = b1s.sum(b2s);
                double power = colisionPower.getLength();
                if(power>5)power = 5;

                if(gameUI != null){
                    float vol = (float) (power / 5f);
                    gameUI.playBallCollisionSound(vol);
                    lastBallCollisionSoundTime=now;
                }
            }
        }
    }

    /**
     * Above speed 0.1 the ball loses 2% per step, which alone would never reach zero. Below 0.1 it
     * loses a fixed 0.002, so a ball at 0.09 stops after 45 steps. The result is clamped at 0.
     */
    private void slowDownBall(Ball ball){
        double speeddecrease = ball.speed / 50f;
        //kod male brzine stalno usporavanje
        if(ball.speed<0.1){
            speeddecrease=0.002f;
        }

        ball.speed -= speeddecrease;

        if(ball.speed < 0) ball.speed = 0;
    }

    private void clearRememberedColisions(){
        Iterator<Ball> iterator = kugleNaStolu.iterator();
        while(iterator.hasNext()){
            Ball nextOnTable = iterator.next();
            nextOnTable.alreadyColided=null;
        }
    }


    /**
     * Moves each dropping ball 0.4 per frame and spins it. Once its centre is farther than
     * ball.radius + hole.radius from the hole centre (1 + 2.163 = 3.163 with defaults), the ball
     * leaves the list. It returns how many balls are still dropping.
     */
    private int handleArrivingBalls(){
        Iterator<BallHolePair> iterator = arrivingBalls.iterator();
        while(iterator.hasNext()){
            BallHolePair bhp = iterator.next();
            double oldX = bhp.ball.position.x;
            double oldY = bhp.ball.position.y;

            bhp.ball.moveMe(0.4f);

            double dx = (bhp.ball.position.x - oldX);
            double dy = (bhp.ball.position.y - oldY);
            double d = Math.sqrt(dx*dx + dy*dy);

            bhp.ball.applyRot(d);

            if(IBMath.getDistance(bhp.ball.position, bhp.hole.position)>bhp.ball.radius + bhp.hole.radius){
                iterator.remove();
                // The white is only hidden, not stored, so restoreWhite can put it back on the
                // table.
                if(bhp.ball.bname.equals("bijela")){
                    bhp.ball.visible = false;
                }else{
                    putBallAway(bhp.ball,bhp.hole, false);
                }
            }
        }
        return arrivingBalls.size();
    }

    /**
     * Kugla se odabrira
     *
     * @param ball
     * @param rupa
     * @param direct
     */
    protected void putBallAway(Ball ball,Ball rupa, boolean direct){
        ball.speed=0;
        storeBall(ball, rupa,direct);
    }


    /**
     * STORED is what setupNextMove checks, so a ball named in a pocket log is put away only if it
     * is still ON_TABLE.
     */
    public void storeBall(Ball ball,Ball rupa, boolean direct){
        ball.ballState = BallState.STORED;
    }

    /**
     * Always reports the move as handled: the ball sits at the contact point, turns to the
     * mirrored direction and loses 20% of its speed. Its speed is not taken from the length of the
     * mirrored vector.
     */
    private boolean handleLineCollisions(Ball ball, Line intersectionLine, DPoint intersection,IBVector move){

        IBVector result  = reboundBallFromLine(intersectionLine, move, intersection);

        ball.position = intersection;
        ball.direction = result.normalize();

        applyEdgeFriction(ball);

        return true;
    }

    private void applyEdgeFriction(Ball ball){
        double speeddecrease = ball.speed / edgeFrictionFactor;
        ball.speed -= speeddecrease;
    }

    /**
     * Mirrors move in the line: the part along the line is kept, and the part along the normal is
     * reversed. For example, move (3,-4) against a line along x gives parallel (3,0) and normal
     * (0,-4), so the result is (3,4). That hit plays at volume 0.2 + 4/5 * 0.8 = 0.84.
     */
    private IBVector reboundBallFromLine(Line line, IBVector move,DPoint intersect){

        IBVector okomit;

        if(intersect != null){
            Line perpend = new Line(line.v.getPerpenicularVector1(), intersect);
            IBVector paralel = move.projectTo(line.v);
            okomit = move.projectTo(perpend.v);

            // projectTo gives null for a zero projection, so when both parts are null the move
            // itself is reversed.
            if(okomit==null && paralel==null)okomit = move;
            okomit = okomit.inverse();

            if(gameUI != null){
                float vol = (float) (0.2f + (okomit.getLength()/5f)*0.8f);
                gameUI.playReboundSound(vol);
            }

            if(paralel!=null)okomit = okomit.sum(paralel);
        }else{
            okomit = null;
        }

        return okomit;
    }


    /**
     * Makes the white playable again. A white still dropping is cut short, and a hidden white goes
     * back to its start spot, moved aside until it overlaps no ball. The stick is then enabled and
     * the pointer refreshed.
     */
    public void restoreWhite(){

        Iterator<BallHolePair> iterator = arrivingBalls.iterator();
        while(iterator.hasNext()){
            BallHolePair bhp = iterator.next();
            if(bhp.ball.bname.equals("bijela")){
                bijela.visible=false;
                iterator.remove();
            }
        }

        //bijela
        if(!bijela.visible){
            double yp = th/2.0f + pocketRadius ;
            bijela.position.x=tableBounds.tl.x + tw*0.7;
            bijela.position.y=yp;

            double moveStep = 0.5f;

            // Steps right in 0.5 steps. Once x passes the first point of control segment 13 (c14,
            // beside the right cushion), the step turns to -0.5 and the search continues
            // leftwards.
            while(doesBallOverlapAnyOther(bijela)){
                bijela.position.x+=moveStep;
                if(bijela.position.x>=controlLines.get(13).p1.x){
                    moveStep = -0.5f;
                    bijela.position.x+=moveStep;
                }
            }

            bijela.speed = 0;
            bijela.visible = true;
            String bot = getBallsOnTable();
            // Looks for the name in the positions string so the white is not added to kugleNaStolu
            // twice.
            if(bot.indexOf("bijela") == -1){
                kugleNaStolu.add(bijela);
            }
        }

        stick.visible = true;
        stick.movable = true;
        updatePointer();

    }

    private boolean doesBallOverlapAnyOther(Ball ball){
        Iterator<Ball> iterator = kugleNaStolu.iterator();
        while(iterator.hasNext()){
            Ball other = iterator.next();
            if(other != ball){
                // Overlap uses twice this ball's radius, so it assumes all balls on the table have
                // the same radius.
                if(ball.position.getDistance(other.position)<(ball.radius*2)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the table from strings in the formats moveFinished produces. positions sets where
     * each listed ball is, and a blank positions leaves kugleNaStolu unchanged. falledin puts away
     * each listed non-white ball still ON_TABLE. The white is shown only if positions names it.
     */
    public void setupNextMove(String positions, String falledin){

        stopRunning();

        Iterator<Ball> iterator = kugle.iterator();
        while(iterator.hasNext()){
            Ball ball= iterator.next();
            ball.speed = 0;
        }

        if(positions!=null && positions.trim().length()>0){
            // Each "#" part is "name:x;y"; a name that getBallByName does not find gives null
            // here.
            String[] bls = positions.split("#");
            List<String> onTable = new ArrayList<String>();
            for(int i =0;i<bls.length;i++){
                String[] one = bls[i].split(":");
                String bname = one[0];
                String[] coords = one[1].split(";");
                double bx = Double.parseDouble(coords[0]);
                double by = Double.parseDouble(coords[1]);
                Ball ball = getBallByName(bname);
                DPoint dp = new DPoint(bx, by);
                ball.position = dp;
                ball.speed = 0;
                if(!kugleNaStolu.contains(ball))kugleNaStolu.add(ball);
                onTable.add(bname);
            }

            //sad ostale na drugim mjestima maknem
            iterator = kugleNaStolu.iterator();
            while(iterator.hasNext()){
                Ball ball= iterator.next();
                if(!onTable.contains(ball.bname)){
                    iterator.remove();
                }
            }
        }



        if(falledin!=null && falledin!=""){
            String[] bins = falledin.split(";");
            for(int i =0;i<bins.length;i++){
                // Only the part before "-" is used, so a bare ball name works as well as a
                // "ball-hole" pair.
                String bname = bins[i].split("-")[0]; // "ball-hole" as moveFinished gives it, or a name
                if(bname!=null && bname.trim().length()>0 &&  !bname.equals("bijela")){
                    Ball ball = getBallByName(bname);
                    if(ball.ballState == BallState.ON_TABLE){
                        putBallAway(ball, null, true);
                    }

                }
            }


        }

        bijela.visible = positions != null && positions.indexOf("bijela")>-1;

        // A white hidden by the line above is placed again by restoreWhite.
        restoreWhite(); // doda bijelu na sto ako treba , ako vec negdje nije...

    }


    /**
     * Moves the white to (bx, by) for ball-in-hand. The point is clamped to tableBounds extended
     * by radius - 0.2 (0.8 with defaults). A point that overlaps another ball is ignored, so the
     * returned position is the unchanged one.
     */
    public DPoint repositionWhite(double bx, double by){

        DPoint np = new DPoint(bx, by);

        double bbr = bijela.radius-0.2;
        if(np.x < tableBounds.bl.x - bbr)np.x= tableBounds.bl.x - bbr;
        if(np.x > tableBounds.br.x + bbr)np.x= tableBounds.br.x + bbr;

        if(np.y > tableBounds.tl.y + bbr)np.y= tableBounds.tl.y + bbr;
        if(np.y < tableBounds.bl.y - bbr)np.y= tableBounds.bl.y - bbr;

        //proveri kolizije sa kuglama
        boolean collision = false;
        Iterator<Ball> iterator = kugleNaStolu.iterator();
        while(iterator.hasNext()){
            Ball ball = iterator.next();
            if(ball != bijela){

                if(ball.position.getDistance(np) < ball.radius*2){
                    collision = true;
                    break;
                }
            }

        }

        if(!collision)bijela.position = np;

        updatePointer();

        return bijela.position;
    }


    /**
     * The shot strength is the drag vector's length divided by 15 and capped at 5; for example a
     * length of 30 gives speed 2, and 90 gives 6, capped to 5. The volume scales from 0.1 to 1.0
     * with speed.
     */
    public void hitWhite(double dirX,double dirY){
        firstHit = null;
        IBVector direction = new IBVector(dirX, dirY);
        bijela.direction = direction.normalize();
        bijela.speed = direction.getLength() / 15;
        System.out.println("Bijela speed: "+bijela.speed);
        bijela.speed = bijela.speed>5?5:bijela.speed;

        // The aiming pointer is hidden for the shot, and run clears the pocket log and starts the
        // simulation.
        prozirna.visible=false;

        if(MBilliard.soundsOn && bijela.speed>0){
            float vol = (float) (0.1 + (bijela.speed / 5.0)*0.9);
            if(gameUI != null){
                gameUI.playWhiteHitSound(vol);
            }
        }

        run();

    }

    /**
     * Finds where the white ball would first hit a cushion or a ball along the given direction
     * and colours the pointer ball red if the hit ball is not allowed.
     */
    private Object[] findWhiteProjection(IBVector direction){

        DPoint position = null;
        Line reflectionLine = null;

        // Probes 100 times direction from the white, so the returned position is null when nothing
        // lies within that reach.
        Segment line = new Segment(bijela.position, new DPoint( bijela.position.x + 100*direction.i,bijela.position.y +100*direction.j));

        Object[] lineIntersections = checkLineCollisions(bijela, line);
        Object[] ballCollisions = checkBallCollisions(bijela, line);

        if(lineIntersections != null){
            position = (DPoint) lineIntersections[0];
            reflectionLine = (Line) lineIntersections[1];
        }

        Ball targetBall = null;

        if(ballCollisions != null){
            DPoint bc = (DPoint) ballCollisions[0];
            // A ball contact replaces the cushion point only when strictly nearer, and the
            // cushion's reflectionLine is still returned with it.
            if(position == null ||bijela.position.getDistance(bc)<bijela.position.getDistance(position)){
                position = bc;
                targetBall = (Ball) ballCollisions[1];
            }
        }

        prozirna.alreadyColided = targetBall;
        prozirna.setColor(Color.WHITE, false);

        // The pointer turns red for crna while the player has no type or still has balls of that
        // type on the table, and for any ball whose name does not start with the player's type.
        // Otherwise it stays white.
        if(targetBall != null){
            String mbt = getBallsType(getPlayerOnTheMoveName());
            if(targetBall.bname.equals("crna")){
                if(mbt == null || !areAllBallsIn(mbt)){
                    prozirna.setColor(Color.RED, false);
                }
                //else ako je crna zadnja ostaje bijela
            }else if(mbt != null && !targetBall.bname.startsWith(mbt)){
                prozirna.setColor(Color.RED, false);
            }
        }

        return new Object[]{position,reflectionLine};
    }


    /**
     *
     * Provjerava dal su sve od određene boje u rupi
     *
     * @param ballType
     * @return
     */
    private boolean areAllBallsIn(String ballType){
        // A type is matched as a name prefix; this is true when no ball on the table starts with
        // it, including when the table is empty.
        boolean allIn = true;
        Iterator<Ball> iterator = kugleNaStolu.iterator();
        while(iterator.hasNext()){
            Ball ball = iterator.next();
            if(ball.bname.startsWith(ballType)){
                allIn = false;
                break;
            }
        }
        return allIn;
    }

    /**
     * Provjerava kolizije pokazivaca sa kuglicama i linijama
     */
    protected void updatePointer(){
        // The white travels opposite to stick.direction, so the probe uses the inverse.
        Object[] projection = findWhiteProjection(stick.direction.inverse());
        if(projection!=null){
            DPoint pp = (DPoint) projection[0];
            prozirna.position=pp;
        }

    }


    /**
     * Linear search of kugle only, so prozirna, hole balls and edge balls are never found and give
     * null.
     */
    private Ball getBallByName(String bname){
        Iterator<Ball> iterator = kugle.iterator();
        while(iterator.hasNext()){
            Ball ball = iterator.next();
            if(ball.bname.equals(bname))return ball;
        }
        return null;
    }

    /**
     * Sum of the speeds of all balls on the table, 0 when every ball is at rest.
     */
    private double getTotalSpeed(){
        double total = 0;

        Iterator<Ball> iterator = kugleNaStolu.iterator();
        while(iterator.hasNext()){
            Ball next = iterator.next();
            total +=next.speed;
        }

        return total;
    }

    protected abstract String getBallsType(String playerName);

    protected abstract String getPlayerOnTheMoveName();


    protected Stick stick = new Stick();

    public BallStorage bs1 = new BallStorage();
    public BallStorage bs2 = new BallStorage();


    /**
     * Called after every stick rotation; does nothing here, so it can be overridden.
     */
    protected void stickMoved(){
    }


    /**
     * Hides and locks the stick and sets controlMode to NONE before the shot starts.
     */
    protected void makeMove(double dirX, double dirY, boolean timeOut){
        controlMode = ControlMode.NONE;
        stick.visible = false;
        stick.movable = false;
        hitWhite(dirX, dirY);
    }

    /**
     * Sets the field to null afterwards, so a second call does nothing.
     */
    public void dispose(){
        if(canvasThread!=null){
            canvasThread.finish();
            canvasThread = null;
        }
    }


    public ControlMode controlMode = ControlMode.AIMING_AND_SHOOTING;
    /**
     * While true, the thread keeps looping and sleeping but skips update and updateUI.
     */
    public boolean paused = false;


    /**
     * Starts its own thread in the constructor and calls update then updateUI each frame, aiming
     * at one frame per 30 ms.
     */
    private class CanvasThread implements Runnable {

        private boolean isRun = true;

        Thread currentThread = null;

        private CanvasThread(){
            currentThread = new Thread(this);
            currentThread.start();
        }

        public void finish(){
            isRun = false;
            try {
                // Interrupting wakes the thread from its sleep, so it sees isRun as false without
                // waiting out the frame.
                currentThread.interrupt();
            } catch (Exception e) {

            }

        }

        public void run(){
            while(isRun){

                long start = System.currentTimeMillis();

                if(!paused){
                    try {
                        AbstractPoolGame.this.update();
                        AbstractPoolGame.this.updateUI();
                    } catch (Exception e) {
                        // Catching here keeps one failing frame from ending the loop.
                        e.printStackTrace();
                    }
                }

                long duration = System.currentTimeMillis() - start;
                // A negative duration, possible when the wall clock moves back, is treated as 0.
                if(duration<0)duration = 0;

                // Sleeps for the rest of the 30 ms frame; for example a 12 ms frame sleeps 18 ms,
                // and frames of 30 ms or more do not sleep.
                if(duration < 30){
                    try {
                        Thread.sleep(30-duration);
                    } catch (InterruptedException e) {

                    }
                }

            }
        }

    }

    int fineRotArrowTimeCount=0;
    public void update() {

        if (gameUI != null) {

            // Held arrow keys speed up the rotation: the step grows by one every 10 frames, up to
            // 20, at 0.08 degrees per step. That gives up to 1.6 degrees per frame. stopRunning
            // resets the counter.
            int step = (fineRotArrowTimeCount / 10) + 1;
            if (step > 20) step = 20;

            double ang = (step * 0.08);

            if (gameUI.moveLeft) {
                rotateStick(IBMath.toRadians(-ang));
                fineRotArrowTimeCount++;
            } else if (gameUI.moveRight) {
                rotateStick(IBMath.toRadians(ang));
                fineRotArrowTimeCount++;
            }
        }

        // Runs after any stick turn, on the same thread as the ball movement.
        moveBalls();
    }

    /**
     * Turns the stick by addRadians through its angle; for example direction (1,0) plus π/2 gives
     * about (0,1). Then the pointer is refreshed and stickMoved is called.
     */
    protected void rotateStick(double addRadians){
        double radians =  Math.atan2(stick.direction.j, stick.direction.i);

        radians+=addRadians;

        stick.direction.i = Math.cos(radians);
        stick.direction.j = Math.sin(radians);

        stick.direction = stick.direction.normalize();

        updatePointer();
        stickMoved();
    }



    public ControlMode getControlMode() {
        return controlMode;
    }


    /**
     * Called on the canvas thread after each update, which does nothing when no UI is attached.
     */
    protected void updateUI(){

        if(gameUI != null){
            gameUI.updateUI();
        }

    }

}
