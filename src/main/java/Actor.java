/*
 * Models one on-screen game object whose behaviour is chosen by its numeric type. The init method
 * that matches the kind sets it up, update advances it once per game tick, and draw paints it.
 * Path types 3 and 14 move between Point waypoints by progress along the current segment. They
 * snapshot their state before each step so activate can roll it back, and they pull their
 * followers into and out of the captured state together. Most animated types pace frames against
 * GameScreen's clock and play a one-shot effect sprite while animating is set. Types 22 to 26 and
 * 27 to 31 both pick sprite frames 0 to 4 and share GameScreen's used-frames table through that
 * index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {
    /**
     * Selects the behaviour in update, draw, getWidth and getHeight; the init methods store it,
     * and some also pick a sprite frame from it.
     */
    public int type;
    public Point position;
    /**
     * Half the size difference between secondSprite and mainSprite, set by initDualSprite so
     * secondSprite is drawn centred over mainSprite; for example a 40-pixel second sprite over a
     * 30-pixel main sprite gives 5.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Distance travelled along the current path segment, passed to GameScreen.stepToward; reset to
     * 0 on reaching each waypoint.
     */
    private int progress;
    /**
     * Amount added to progress per tick; it switches between baseSpeed and fastSpeed each time a
     * non-looping path turns around.
     */
    private int speed;
    private int baseSpeed;
    private int fastSpeed;
    /**
     * Index of the waypoint being approached; reversePathIndex is the waypoint the current segment
     * starts from.
     */
    private int pathIndex;
    private int reversePathIndex;
    /**
     * True when the path's last point equals its first, in which case the actor cycles through the
     * points instead of bouncing.
     */
    private boolean loops;
    private boolean reversed;
    /**
     * Actors captured and released together with this one; filled by addFollower.
     */
    public Actor[] followers;
    public int followerCount;
    /**
     * Snapshot of position and of the saved movement fields below, taken at the start of each
     * movement tick so activate can undo that tick's step.
     */
    private Point lastPosition;
    private int savedProgress;
    private int savedSpeed;
    private int savedPathIndex;
    private int savedReversePathIndex;
    private Point[] path;
    /**
     * Animation frame index; for types 3 and 14 it also counts slowed ticks, and type 14 uses it
     * for secondSprite while animating.
     */
    private int frame;
    public Sprite mainSprite;
    public Sprite effectSprite;
    private Sprite secondSprite;
    /**
     * Next frame of effectSprite in a one-shot effect; reaching the sequence length ends the
     * effect.
     */
    private int subFrame;
    /**
     * Mask from GameScreen.regionMaskOf for the actor's box, a fixed 15 for path actors, or 0 for
     * type 1.
     */
    public int hitArea;
    /**
     * Clock count at the last animation step; clock-paced steps happen only once the clock has
     * moved more than 1 past it.
     */
    private long lastFrameTime;
    public boolean animating;
    /**
     * Ring animation phase for types 16 and 17, cycling 0 to 6.
     */
    private int pulse;
    public boolean hidden;
    /**
     * Clock count when this actor started a capture; only the leader's value is consulted for the
     * release timeout.
     */
    private long stunStartTime;
    private boolean shaking;
    private long shakeStartTime;
    /**
     * Set when captured through another actor's activate; such actors skip the 16-count timeout
     * and are released by the leader.
     */
    private boolean capturedAsFollower;
    /**
     * Set by deactivate; it blocks movement until cleared through clearPendingFlag or a new
     * activate.
     */
    private boolean pendingReset;
    /**
     * While true, path types stand still and count toward the release timeout.
     */
    private boolean captured;
    private final GameScreen world;

    Actor(GameScreen game) {
        world = game;
    }

    /**
     * Sets hitArea from a fixed 40x40 box at x, y, and resets hidden, type, position and pulse.
     */
    public final void placeAt(int x, int y, int actorType) {
        hitArea = GameScreen.regionMaskOf(world, x, y, x + 40, y + 40);
        this.hidden = false;
        this.type = actorType;
        // No sprite is set here; getWidth and getHeight report 40 for type 16 to match this box,
        // and update's final positioning is skipped when mainSprite is null.
        this.position = new Point(world, x, y);
        this.pulse = 0;
    }



    /**
     * Type 1 ignores x and y: it is centred horizontally on screen and vertically in the space
     * above the panel sprite, with hitArea 0. Type 2 gets a hit mask from the sprite bounds but no
     * effect sprite; every other type also gets effect sprite 4.
     */
    public final void initSingleSprite(Sprite sprite, int x, int y, int actorType) {
        if (actorType != 1) {
            this.hitArea = GameScreen.regionMaskOf(world, x, y, x + sprite.getWidth(), y + sprite.getHeight());
            if (actorType != 2) {
                this.effectSprite = ArmGame.createSprite(4);
                subFrame = 0;
            }
        } else {
            this.hitArea = 0;
            // Shift binds looser than subtraction, so this is (screenWidth - width) / 2; with a
            // 176-pixel screen and a 40-pixel sprite, x becomes 68.
            x = ArmGame.screenWidth - sprite.getWidth() >> 1;
            // Centres in the height left above the panel: for 208 pixels, a 28-pixel panel and a
            // 40-pixel sprite, (208 - 28 - 40) / 2 = 70.
            y = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - sprite.getHeight() >> 1;
        }
        this.hidden = false;
        this.mainSprite = sprite;
        this.position = new Point(world, x, y);
        this.frame = 0;
        this.type = actorType;
        // A zero time lets the first clock-paced animation step happen as soon as the clock count
        // exceeds 1.
        this.lastFrameTime = 0L;
        // Types 27 to 31 show sprite frames 0 to 4; that frame also indexes GameScreen's
        // used-frames table in update and draw.
        switch (actorType) {
            case 27:
                this.mainSprite.setFrame(0);
                return;
            case 28:
                this.mainSprite.setFrame(1);
                return;
            case 29:
                this.mainSprite.setFrame(2);
                return;
            case 30:
                this.mainSprite.setFrame(3);
                return;
            case 31:
                this.mainSprite.setFrame(4);
                return;
        }
    }

    /**
     * Sets up an actor drawn as mainSprite with secondSprite centred over it; type 15 gets no
     * effect sprite and the other types get effect sprite 4.
     */
    public final void initDualSprite(Sprite sprite, Sprite secondSprite, int x, int y, int actorType) {
        this.hitArea = GameScreen.regionMaskOf(world, x, y, x + sprite.getWidth(), y + sprite.getHeight());
        this.shaking = false;
        this.mainSprite = sprite;
        this.secondSprite = secondSprite;
        this.hidden = false;
        // Computed once here, so both sprites must already have their final sizes; update and draw
        // subtract these offsets to centre secondSprite.
        this.offsetX = this.secondSprite.getWidth() - this.mainSprite.getWidth() >> 1;
        this.offsetY = this.secondSprite.getHeight() - this.mainSprite.getHeight() >> 1;
        this.position = new Point(world, x, y);
        if (actorType != 15) {
            this.effectSprite = ArmGame.createSprite(4);
        }
        subFrame = 0;
        this.frame = 0;
        this.type = actorType;
        this.lastFrameTime = 0L;
        animating = false;
        // Types 22 to 26 pick frames 0 to 4, the same indices types 27 to 31 use, so each pair of
        // types shares one used-frames entry.
        switch (actorType) {
            case 22:
                this.mainSprite.setFrame(0);
                return;
            case 23:
                this.mainSprite.setFrame(1);
                return;
            case 24:
                this.mainSprite.setFrame(2);
                return;
            case 25:
                this.mainSprite.setFrame(3);
                return;
            case 26:
                this.mainSprite.setFrame(4);
                return;
        }
    }

    /**
     * Starts the actor at points[0], so points must hold at least one entry. forwardSpeed is used
     * while travelling up the index order, and reverseSpeed after each turn-around.
     */
    public final void initPath(Sprite sprite, int actorType, int forwardSpeed, int reverseSpeed, Point[] points) {
        this.hitArea = 15;
        this.mainSprite = sprite;
        this.position = new Point(world, points[0].x, points[0].y);
        this.lastPosition = new Point(world, points[0].x, points[0].y);
        this.frame = 0;
        this.type = actorType;
        this.hidden = false;
        this.baseSpeed = forwardSpeed;
        this.fastSpeed = reverseSpeed;
        this.speed = this.baseSpeed;
        if (actorType == 14) {
            // Type 14 keeps this extra sprite for the sequence that update plays and draw shows
            // while animating.
            this.secondSprite = ArmGame.createSprite(6);
            this.frame = 0;
        }
        this.path = points;
        this.lastFrameTime = 0L;
        this.progress = 0;
        // With a single point, pathIndex stays 0, so the actor heads to the point it stands on.
        this.pathIndex = Math.min(1, this.path.length - 1);
        this.reversePathIndex = 0;
        // Seeding the snapshot means an activate before the first update rolls back to the
        // starting point.
        this.savedProgress = this.progress;
        this.savedSpeed = this.speed;
        this.savedPathIndex = this.pathIndex;
        this.savedReversePathIndex = this.reversePathIndex;
        this.reversed = false;
        this.captured = false;
        this.followerCount = 0;
        // Four slots, though addFollower stores at most three.
        this.followers = new Actor[4];
        capturedAsFollower = false;
        this.pendingReset = false;
        // Example: points A, B, A form a loop and are cycled; points A, B, C are travelled back
        // and forth.
        if (points[points.length - 1].x == points[0].x && points[points.length - 1].y == points[0].y) {
            this.loops = true;
            return;
        }
        this.loops = false;
    }

    /**
     * Type 16 draws rings rather than a sprite, so it reports the 40-pixel box used by placeAt.
     */
    public final int getHeight() {
        switch (this.type) {
            case 16:
                return 40;
            default:
                return this.mainSprite.getHeight();
        }
    }

    public final int getWidth() {
        switch (this.type) {
            case 16:
                return 40;
            default:
                return this.mainSprite.getWidth();
        }
    }

    /**
     * Adds only while the count is below length - 1, so with initPath's array of four at most
     * three followers are kept and later ones are dropped silently; duplicates are not checked.
     */
    public final void addFollower(Actor actor) {
        if (this.followerCount < this.followers.length - 1) {
            this.followers[this.followerCount] = actor;
            this.followerCount++;
        }
    }

    /**
     * Advances the actor one game tick according to type. Afterwards it moves mainSprite to
     * position, except for types 14 and 15, which place their own sprite so shaking is not
     * overwritten. Call once per tick after an init method.
     */
    public final void update() {
        switch (this.type) {
            case 3:
                // While the world is doubled or awaiting a choice, neither movement nor the
                // release check runs.
                if (GameScreen.isDoubled(world) || world.messages.waitingChoice) break;
                if (captured) {
                    // Only the leader times out: after more than 16 clock counts it releases
                    // itself and, through deactivate, its captured followers.
                    if ((GameScreen.getClock(world).getCount() - stunStartTime) > 16 && !capturedAsFollower) {
                        this.deactivate(false);
                    }
                } else {
                    // After a release the actor stays still until pendingReset is cleared.
                    if (pendingReset) break;
                    // Snapshot before the step so activate can restore the pre-step state.
                    this.lastPosition.set(this.position.x, this.position.y);
                    this.savedProgress = this.progress;
                    this.savedSpeed = this.speed;
                    this.savedPathIndex = this.pathIndex;
                    this.savedReversePathIndex = this.reversePathIndex;
                    this.position = GameScreen.stepToward(world, this.path[this.reversePathIndex].x, this.path[this.reversePathIndex].y, this.path[this.pathIndex].x, this.path[this.pathIndex].y, this.progress);
                    // Arrival counts within 2 pixels on both axes; the arrival tick resets
                    // progress instead of advancing it.
                    if (Math.abs(this.position.x - this.path[this.pathIndex].x) <= 2 && Math.abs(this.position.y - this.path[this.pathIndex].y) <= 2) {
                        this.progress = 0;
                        if (!this.loops) {
                            // Interior targets step one further in the current direction; at
                            // either end the indices swap and direction and speed flip. With three
                            // points, target 1 moves on to 2; at 2 the indices swap to target 1
                            // from 2 at fastSpeed; then target 0; at 0 they swap back to target 1
                            // at baseSpeed.
                            if (this.pathIndex < this.path.length - 1 && this.pathIndex > 0) {
                                if (!reversed) {
                                    ++this.pathIndex;
                                    ++this.reversePathIndex;
                                } else {
                                    --this.pathIndex;
                                    --this.reversePathIndex;
                                }
                            } else {
                                int swap = this.pathIndex;
                                this.pathIndex = this.reversePathIndex;
                                this.reversePathIndex = swap;
                                this.reversed = !this.reversed;
                                this.speed = this.reversed ? this.fastSpeed : this.baseSpeed;
                            }
                        } else {
                            // On a closed path both indices advance together and wrap, so the
                            // segment always runs between neighbouring points.
                            pathIndex = (this.pathIndex + 1) % this.path.length;
                            reversePathIndex = (this.reversePathIndex + 1) % this.path.length;
                        }
                    } else if (!GameScreen.isSlowed(world)) {
                        this.progress += this.speed;
                    } else {
                        // Slowed motion runs at about a quarter of speed, with the remainder
                        // spread over ticks: speed 5 adds 1 per tick plus 1 every fourth tick, 5
                        // per 4 ticks; speed 6 adds 1 plus 1 every second tick, 3 per 2 ticks.
                        switch (this.speed % 4) {
                            case 0:
                                this.progress += this.speed / 4;
                                break;
                            case 1:
                                this.progress += this.speed / 4;
                                frame = this.frame + 1;
                                if (frame >= 4) {
                                    ++this.progress;
                                    this.frame = 0;
                                }
                                break;
                            case 2:
                            case 3:
                                this.progress += this.speed / 4;
                                ++this.frame;
                                if (this.frame >= 2) {
                                    ++this.progress;
                                    this.frame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                // Types 5 to 11 except 10 cycle mainSprite frames each time the clock moves more
                // than 1 count, and while animating they step the effect sprite once per cycle.
                if (GameScreen.getClock(world).getCount() - lastFrameTime > 1) {
                    frame = (frame + 1) % this.mainSprite.getFrameSequenceLength();
                    this.mainSprite.setFrame(this.frame);
                    lastFrameTime = GameScreen.getClock(world).getCount();
                    if (animating) {
                        if (subFrame < this.effectSprite.getFrameSequenceLength()) {
                            this.effectSprite.setFrame(subFrame);
                            subFrame = subFrame + 1;
                            // Types 5, 6 and 8 start GameScreen playback on the second effect
                            // frame.
                            if (2 == subFrame && (type == 5 || type == 8 || type == 6)) {
                                GameScreen.beginPlayback(world);
                                break;
                            }
                        } else {
                            // The effect is one-shot; when it ends, the actor's sprite is hidden.
                            animating = false;
                            this.mainSprite.setVisible(false);
                            subFrame = 0;
                            break;
                        }
                    }
                }
                break;
            case 10:
                // When a choice is pending and no messages remain, type 10 starts the tally, moves
                // the world to state 3 and returns before the final sprite positioning.
                if (world.messages.waitingChoice && world.messages.empty) {
                    world.beginTally();
                    world.state = 3;
                    return;
                }
                if (GameScreen.getClock(world).getCount() - lastFrameTime > 1) {
                    frame = (frame + 1) % this.mainSprite.getFrameSequenceLength();
                    this.mainSprite.setFrame(this.frame);
                    lastFrameTime = GameScreen.getClock(world).getCount();
                    if (animating) {
                        if (subFrame < this.effectSprite.getFrameSequenceLength()) {
                            this.effectSprite.setFrame(subFrame);
                            subFrame = subFrame + 1;
                            break;
                        } else {
                            animating = false;
                            this.mainSprite.setVisible(false);
                            this.effectSprite.setVisible(false);
                            subFrame = 0;
                            // In GameConfig state 1 with no choice pending, queue message 3, plus
                            // 8 when mode is 40; the flag tells whether the actor is below the
                            // screen centre.
                            switch (GameConfig.state) {
                                case 1:
                                    if (!world.messages.waitingChoice) {
                                        world.messages.addMessage(3,this.position.y > GameScreen.centerY);
                                        if (GameConfig.mode == 40) {
                                            world.messages.addMessage(8,this.position.y > GameScreen.centerY);
                                            break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            case 14:
                // Type 14 moves like type 3, but movement also stops while its own animation
                // plays.
                if (!GameScreen.isDoubled(world) && !animating && !world.messages.waitingChoice) {
                    if (captured) {
                        if (GameScreen.getClock(world).getCount() - stunStartTime > 16 && !capturedAsFollower) {
                            this.deactivate(false);
                        }
                    } else if (!pendingReset) {
                        this.lastPosition.set(this.position.x, this.position.y);
                        this.savedProgress = this.progress;
                        this.savedSpeed = this.speed;
                        this.savedPathIndex = this.pathIndex;
                        this.savedReversePathIndex = this.reversePathIndex;
                        this.position = GameScreen.stepToward(world, this.path[this.reversePathIndex].x, this.path[this.reversePathIndex].y, this.path[this.pathIndex].x, this.path[this.pathIndex].y, this.progress);
                        if (Math.abs(this.position.x - this.path[this.pathIndex].x) <= 2 && Math.abs(this.position.y - this.path[this.pathIndex].y) <= 2) {
                            this.progress = 0;
                            if (!this.loops) {
                                if (this.pathIndex < this.path.length - 1 && this.pathIndex > 0) {
                                    if (!reversed) {
                                        ++this.pathIndex;
                                        ++this.reversePathIndex;
                                    } else {
                                        --this.pathIndex;
                                        --this.reversePathIndex;
                                    }
                                } else {
                                    int swap = this.pathIndex;
                                    this.pathIndex = this.reversePathIndex;
                                    this.reversePathIndex = swap;
                                    this.reversed = !this.reversed;
                                    this.speed = this.reversed ? this.fastSpeed : this.baseSpeed;
                                }
                            } else {
                                pathIndex = (this.pathIndex + 1) % this.path.length;
                                reversePathIndex = (this.reversePathIndex + 1) % this.path.length;
                            }
                        } else if (!GameScreen.isSlowed(world)) {
                            this.progress += this.speed;
                        } else {
                            switch (this.speed % 4) {
                                case 0:
                                    this.progress += this.speed / 4;
                                    break;
                                case 1:
                                    this.progress += this.speed / 4;
                                    frame = this.frame + 1;
                                    if (frame >= 4) {
                                        ++this.progress;
                                        this.frame = 0;
                                        break;
                                    }
                                    break;
                                case 2:
                                case 3:
                                    this.progress += this.speed / 4;
                                    ++this.frame;
                                    if (this.frame >= 2) {
                                        ++this.progress;
                                        this.frame = 0;
                                        break;
                                    }
                                    break;
                            }
                        }
                    }
                }
                // Shaking jitters the sprite by up to one pixel each way for 10 clock counts after
                // shakeStartTime; the final positioning skips this type, so the jittered position
                // stands.
                if (shaking) {
                    if (GameScreen.getClock(world).getCount() - shakeStartTime < 10) {
                        this.mainSprite.setPosition(position.x + GameScreen.randomBetween(-1, 1), this.position.y + GameScreen.randomBetween(-1, 1));
                    } else {
                        shaking = false;
                    }
                }
                // The secondSprite sequence plays once. At its end, unless shielded or a choice is
                // pending, world energy drops to 0 and the game is marked ended; the actor is then
                // hidden, and shaking and confirm mode are cleared.
                if (animating) {
                    if (GameScreen.getClock(world).getCount() - lastFrameTime > 1) {
                        if (++frame >= this.secondSprite.getFrameSequenceLength()) {
                            if (!GameScreen.isShielded(world) && !world.messages.waitingChoice) {
                                world.energy = 0;
                                GameScreen.setEnded(world,true);
                            }
                            frame = 0;
                            animating = false;
                            this.mainSprite.setVisible(false);
                            GameScreen.clearShaking(world,false);
                            world.messages.confirmMode = false;
                        }
                        this.secondSprite.setFrame(this.frame);
                        lastFrameTime = GameScreen.getClock(world).getCount();
                        return;
                    }
                } else if (!shaking) {
                    this.mainSprite.setPosition(position.x, this.position.y);
                }
                break;
            case 15:
                // Type 15 has the same shake and end-of-sequence handling as type 14, without path
                // movement.
                if (shaking) {
                    if (GameScreen.getClock(world).getCount() - shakeStartTime < 10) {
                        this.mainSprite.setPosition(position.x + GameScreen.randomBetween(-1, 1), this.position.y + GameScreen.randomBetween(-1, 1));
                    } else {
                        shaking = false;
                    }
                }
                if (animating) {
                    if (GameScreen.getClock(world).getCount() - lastFrameTime > 1) {
                        if (++frame >= this.secondSprite.getFrameSequenceLength()) {
                            if (!GameScreen.isShielded(world) && !world.messages.waitingChoice) {
                                world.energy = 0;
                                GameScreen.setEnded(world,true);
                            }
                            frame = 0;
                            animating = false;
                            this.mainSprite.setVisible(false);
                            GameScreen.clearShaking(world,false);
                            world.messages.confirmMode = false;
                        }
                        this.secondSprite.setFrame(this.frame);
                        lastFrameTime = GameScreen.getClock(world).getCount();
                        return;
                    }
                } else if (!shaking) {
                    this.mainSprite.setPosition(position.x, this.position.y);
                }
                break;
            case 16:
            case 17:
                // pulse runs 0 to 6 and sets how far draw's rings grow.
                ++pulse;
                pulse %= 7;
                break;
            case 20:
            case 21:
                // Types 20 and 21 only step their one-shot effect, paced by the clock; type 21
                // starts playback on its second frame.
                if (animating && GameScreen.getClock(world).getCount() - lastFrameTime > 1) {
                    if (subFrame < this.effectSprite.getFrameSequenceLength()) {
                        this.effectSprite.setFrame(subFrame);
                        subFrame = subFrame + 1;
                        if (2 == subFrame && type == 21) {
                            GameScreen.beginPlayback(world);
                        }
                    } else {
                        animating = false;
                        this.mainSprite.setVisible(false);
                        subFrame = 0;
                    }
                    lastFrameTime = GameScreen.getClock(world).getCount();
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                if (GameScreen.getClock(world).getCount() - lastFrameTime > 1) {
                    // The overlay sprite loops continuously, while the effect plays once when
                    // animating.
                    frame = (frame + 1) % this.secondSprite.getFrameSequenceLength();
                    this.secondSprite.setFrame(this.frame);
                    lastFrameTime = GameScreen.getClock(world).getCount();
                    if (animating) {
                        if (subFrame < this.effectSprite.getFrameSequenceLength()) {
                            this.effectSprite.setFrame(subFrame);
                            subFrame = subFrame + 1;
                        } else {
                            animating = false;
                            this.secondSprite.setVisible(false);
                            this.mainSprite.setVisible(false);
                            subFrame = 0;
                            // Marks this frame index as used, which makes any type 27 to 31 actor
                            // showing the same frame start blinking.
                            GameScreen.getUsedFrames(world)[this.mainSprite.getFrame()] = true;
                        }
                    }
                }
                // Keeps secondSprite centred over position using the offsets from initDualSprite.
                this.secondSprite.setPosition(position.x - this.offsetX, this.position.y - this.offsetY);
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                // These types step the effect on every tick, with no clock pacing.
                if (animating) {
                    if (subFrame < this.effectSprite.getFrameSequenceLength()) {
                        this.effectSprite.setVisible(true);
                        this.effectSprite.setFrame(subFrame);
                        subFrame = subFrame + 1;
                    } else {
                        animating = false;
                        this.mainSprite.setVisible(false);
                        this.effectSprite.setVisible(false);
                        subFrame = 0;
                        // Frees the shared frame slot and counts down pending spawns. Once none
                        // remain, state 1 queues message 3 (and 8 from mode 40), and other states
                        // let spawning resume.
                        GameScreen.getUsedFrames(world)[this.mainSprite.getFrame()] = false;
                        GameScreen.clearAnimating(world,false);
                        GameScreen.ballB.setFrame(0);
                        switch (GameConfig.state) {
                            case 1:
                                GameScreen.decrementPendingSpawns(world);
                                if (GameScreen.getPendingSpawns(world) <= 0) {
                                    world.messages.addMessage(3,this.position.y > GameScreen.centerY);
                                    if (GameConfig.mode >= 40) {
                                        world.messages.addMessage(8,this.position.y > GameScreen.centerY);
                                        break;
                                    }
                                }
                                break;
                            default:
                                GameScreen.decrementPendingSpawns(world);
                                if (GameScreen.getPendingSpawns(world) <= 0) {
                                    GameScreen.setSpawning(world,true);
                                    break;
                                }
                                break;
                        }
                    }
                } else if (GameScreen.getUsedFrames(world)[this.mainSprite.getFrame()] && GameScreen.getClock(world).getCount() - lastFrameTime > 1) {
                    this.effectSprite.setFrame(0);
                    this.effectSprite.setVisible(!this.effectSprite.isVisible());
                    lastFrameTime = GameScreen.getClock(world).getCount();
                    break;
                }
                break;
        }
        // The null check covers actors set up only through placeAt, which sets no sprite.
        if (this.mainSprite != null && type != 15 && type != 14) {
            this.mainSprite.setPosition(position.x, this.position.y);
        }
    }

    /**
     * Releases a capture: restores the full-size collision box, clears captured and sets
     * pendingReset so movement waits. Only the initiating call, with propagated false, releases
     * captured followers, so the release reaches one level down.
     */
    private void deactivate(boolean propagated) {
        this.mainSprite.defineCollisionRectangle(0, 0, this.mainSprite.getWidth(), this.mainSprite.getHeight());
        this.captured = false;
        if (!propagated) {
            for (int i = 0; i < this.followerCount; ++i) {
                if (this.followers[i].captured) {
                    this.followers[i].deactivate(true);
                }
            }
        }
        capturedAsFollower = false;
        pendingReset = true;
    }

    /**
     * Rolls back to the pre-move snapshot and captures the actor. Only the actor that starts the
     * capture stamps the timer and pulls in its followers. Followers get capturedAsFollower = true, so they
     * do not time out on their own and wait for the leader's deactivate.
     */
    public final void activate(boolean propagated) {
        // Restoring the snapshot from the last movement tick undoes that tick's step.
        this.position.set(this.lastPosition.x, this.lastPosition.y);
        this.progress = this.savedProgress;
        this.speed = this.savedSpeed;
        this.pathIndex = this.savedPathIndex;
        this.reversePathIndex = this.savedReversePathIndex;
        // The sprite is moved at once so it matches position before the next draw.
        this.mainSprite.setPosition(this.position.x, this.position.y);
        capturedAsFollower = propagated;
        this.pendingReset = false;
        this.captured = true;
        if (!propagated) {
            for (int i = 0; i < this.followerCount; ++i) {
                // Followers that are already captured are skipped, so their flags and snapshots
                // are left as they are.
                if (!this.followers[i].captured) {
                    this.followers[i].activate(true);
                }
            }
            stunStartTime = GameScreen.getClock(world).getCount();
        }
    }

    /**
     * Paints according to type; call it after update, which positions the sprites.
     */
    public final void draw(Graphics graphics) {
        switch (type) {
            case 2:
            case 3:
                this.mainSprite.paint(graphics);
                break;
            case 14:
            case 15:
                // Types 14 and 15 show mainSprite normally, and only the centred secondSprite
                // while animating.
                if (!animating) {
                    this.mainSprite.paint(graphics);
                    break;
                }
                this.secondSprite.setPosition(position.x - this.offsetX, this.position.y - this.offsetY);
                this.secondSprite.paint(graphics);
                break;
            case 16:
                // Type 16 draws black rings and type 17 red; setColor ignores the high byte of the
                // value.
                graphics.setColor(0);
                // Five circles, each inset 7 pixels more and 14 pixels smaller, all centred on
                // position plus 20; pulse moves each edge out by pulse pixels. For i = 1 and pulse
                // 3, the circle starts 4 pixels in with diameter 32.
                for (int i = 0; i < 5; ++i) {
                    graphics.drawArc(position.x + i * 7 - this.pulse,this.position.y + i * 7 - this.pulse,40 - i * 14 + 2 * this.pulse,40 - i * 14 + 2 * this.pulse,0,360);
                }
                break;
            case 17:
                graphics.setColor(0xFFFF0000);
                for (int i = 0; i < 5; ++i) {
                    graphics.drawArc(position.x + i * 7 - this.pulse,this.position.y + i * 7 - this.pulse,40 - i * 14 + 2 * this.pulse,40 - i * 14 + 2 * this.pulse,0,360);
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                if (animating) {
                    // The effect is centred on mainSprite and painted beneath both sprites.
                    this.effectSprite.setPosition(position.x - (effectSprite.getWidth() - this.mainSprite.getWidth()) / 2,this.position.y - (effectSprite.getHeight() - this.mainSprite.getHeight()) / 2);
                    this.effectSprite.paint(graphics);
                }
                this.mainSprite.paint(graphics);
                this.secondSprite.paint(graphics);
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                if (animating) {
                    this.effectSprite.setPosition(position.x - (effectSprite.getWidth() - this.mainSprite.getWidth()) / 2,this.position.y - (effectSprite.getHeight() - this.mainSprite.getHeight()) / 2);
                    this.effectSprite.paint(graphics);
                } else if (GameScreen.getUsedFrames(world)[this.mainSprite.getFrame()] && this.effectSprite.isVisible()) {
                    this.effectSprite.setPosition(position.x - (effectSprite.getWidth() - this.mainSprite.getWidth()) / 2,this.position.y - (effectSprite.getHeight() - this.mainSprite.getHeight()) / 2);
                    this.effectSprite.paint(graphics);
                }
                this.mainSprite.paint(graphics);
                break;
            default:
                if (animating) {
                    this.effectSprite.setPosition(position.x - (effectSprite.getWidth() - this.mainSprite.getWidth()) / 2,this.position.y - (effectSprite.getHeight() - this.mainSprite.getHeight()) / 2);
                    this.effectSprite.paint(graphics);
                }
                // Actors without a sprite paint nothing here.
                if (this.mainSprite != null) {
                    this.mainSprite.paint(graphics);
                    return;
                }
                break;
        }
    }

    /**
     * These static helpers let other code read and write private fields; each returns the value it
     * stored.
     */
    static Sprite getSecondSprite(Actor actor) {
        return actor.secondSprite;
    }

    /**
     * Drops the secondSprite reference; the sprite argument is not used.
     */
    static Sprite clearSecondSprite(Actor actor, Sprite sprite) {
        actor.secondSprite = null;
        return null;
    }

    /**
     * Sets shaking to true whatever value is passed; pair it with setShakeStartTime, since update
     * measures the 10-count shake from that time.
     */
    static boolean setShaking(Actor actor, boolean value) {
        actor.shaking = true;
        return true;
    }

    static long setShakeStartTime(Actor actor, long time) {
        actor.shakeStartTime = time;
        return time;
    }

    /**
     * The reset helpers below zero their field whatever value is passed.
     */
    static int resetFrame(Actor actor, int value) {
        actor.frame = 0;
        return 0;
    }

    static long resetFrameTime(Actor actor, long value) {
        actor.lastFrameTime = 0L;
        return 0L;
    }

    static int resetSubFrame(Actor actor, int value) {
        actor.subFrame = 0;
        return 0;
    }

    /**
     * Clearing pendingReset lets a released path actor move again on the next update.
     */
    static boolean clearPendingFlag(Actor actor, boolean value) {
        actor.pendingReset = false;
        return false;
    }


}
