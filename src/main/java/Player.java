/**
 * One type serves as both the simulation world and every body in it. The public constructor with
 * mode 5 builds the world. The private constructors build the ball (mode 7), ten pins (mode 1),
 * two boxes (mode 6) and three planes (mode 2). Values are 16.16 fixed point: 65536 is 1.0 and
 * every product is shifted right by 16. Several fields change meaning with the role. On the world,
 * flags is the contact count and speed, elapsed and curSpeed form the step clock. On a body, flags
 * is its kind and those same fields hold the snapshot written by saveMotion.
 */
public final class Player
{
    public short flags;
    public byte mode;
    public byte axis;

    public boolean settled;
    public boolean active;
    public boolean touched;
    public boolean gutterBall;
    public boolean pinsHit;
    public boolean airborne;

    public int speed;
    public int baseLimit;
    public int timeAccum;
    public int elapsed;
    public int decay;
    public int maxAccel;
    public int baseSpeed;
    public int targetSpeed;
    public int pinWallRestitution;
    public int turnRate;
    public int standingPinLaneFriction;
    public int pinWallFriction;
    public int ballBoxRestitution;
    public int ballPinRestitution;
    public int ballWallRestitution;
    public int pinPinRestitution;
    public int pinBackRestitution;
    public int powerScale;
    public int ballBackRestitution;
    public int dryFriction;
    public int targetX;
    public int floorY;
    public int heading;
    public int minSpeed;
    public int topSpeed;
    public int radius;
    public int curSpeed;
    public int ballPinFriction;
    public int drag;
    public int lowY;
    public int pinBackFriction;
    public int bounce;
    public int pinsHitStepCap;

    public SceneNode transposedFrame;
    public SceneNode velocity;
    public SceneNode position;
    public SceneNode rotation;
    public SceneNode anchor;
    public SceneNode offsetVec;
    public SceneNode contactFrame;
    public SceneNode frameArmA;
    public SceneNode angularVel;
    public SceneNode pos;
    public SceneNode delta;
    public SceneNode spinChange;
    public SceneNode fallbackTangent;
    public SceneNode stepForce;
    public SceneNode stepTorque;
    public SceneNode pointA;
    public SceneNode pointB;
    public SceneNode contactNormal;

    public SceneNode[] contacts;
    public GameState shape;
    public GameState recorder;
    public GameState constants;
    public GameState probe;

    public SceneNode rootSphere;
    public SceneNode headSphere;
    public SceneNode leftSpinAxis;
    public SceneNode rightSpinAxis;

    public Player lane;
    public Player gutter;
    public Player leftWall;
    public Player rightWall;
    public Player backWall;
    public Player ball;
    public Player[] pins;

    /**
     * Bit i is set when pin i counts as down: its z is below constants.laneAngle, it is below ground,
     * or its position.posY has dropped more than constants.counter under constants.bestCount. pins must
     * hold 10 entries.
     */
    public final short pinsDownMask()
    {
        short mask = 0;
        for (short i = 0; i < 10; i++)
        {
            Player pin = pins[i];
            boolean inPit = pin.pos.posZ < pin.constants.laneAngle;
            if (inPit || pin.isBelowGround()
                    || pin.constants.bestCount - pin.position.posY
                    > pin.constants.counter)
                mask |= (short) (1 << i);
        }
        return mask;
    }

    /**
     * Prepares a new throw. Pins whose bit is clear return to their spots and set bits park
     * them. formation goes to each standing pin as its touched flag.
     */
    public final void prepareThrow(int startPosition, short mask)
    {
        resetState();
        ball.applyMode();

        // bits 0-5 must all be set before the pattern of bits 6-9 is checked
        boolean formation = true;
        for (int i = 0; i < 6; i++)
        {
            if (!GameState.isBitSet(mask, i))
            {
                formation = false;
                break;
            }
        }
        if (formation)
        {
            // The accepted patterns of bits 6-9, bit 6 first, are 0110, 0101 and 1010. For
            // example, 0x1BF is bits 0-5 with bits 7 and 8.
            formation = !GameState.isBitSet(mask, 6) && GameState.isBitSet(mask, 7)
                    && GameState.isBitSet(mask, 8) && !GameState.isBitSet(mask, 9)
                    || !GameState.isBitSet(mask, 6) && GameState.isBitSet(mask, 7)
                    && !GameState.isBitSet(mask, 8) && GameState.isBitSet(mask, 9)
                    || GameState.isBitSet(mask, 6) && !GameState.isBitSet(mask, 7)
                    && GameState.isBitSet(mask, 8) && !GameState.isBitSet(mask, 9);
        }

        for (int i = 0; i < 10; i++)
            pins[i].setStanding(!GameState.isBitSet(mask, i), formation);

        // This runs after ball.applyMode has copied delta into pos; the reverse order would lose
        // startPosition.
        ball.pos.posX = (int) ((long) startPosition * 69075 >> 16);
        gutterBall = false;
        airborne = false;
        pinsHit = false;
        targetX = 0;
        recorder.resetFields();
    }

    /**
     * This is the motion measure for the rest test: powerScale times velocity.lengthSquared plus
     * baseLimit times angularVel.lengthSquared. An inactive body returns constants.tick.
     */
    private int motionMeasure()
    {
        if (!active) return constants.tick;
        return (int) ((long) powerScale * velocity.lengthSquared(16) >> 16)
                + (int) ((long) baseLimit * angularVel.lengthSquared(16) >> 16);
    }

    /**
     * Restarts the step clock: curSpeed, targetSpeed, elapsed and speed all return to baseSpeed,
     * with no time accumulated.
     */
    private void resetState()
    {
        settled = false;
        touched = false;
        flags = 0;
        active = false;
        curSpeed = targetSpeed = baseSpeed;
        elapsed = speed = curSpeed;
        timeAccum = 0;
    }

    /**
     * Zeroes pose and motion and takes a snapshot, so a later rollback returns here.
     */
    private void clearBody()
    {
        active = false;
        rotation.setIdentity();
        pos.posX = pos.posY = pos.posZ = 0;
        velocity.posX = velocity.posY = velocity.posZ = 0;
        angularVel.posX = angularVel.posY = angularVel.posZ = 0;
        saveMotion();
    }

    /**
     * Returns the body to its start spot in delta. saveMotion runs again at the end because
     * clearBody's snapshot still holds the zeroed pose and position has been rebuilt from
     * rotation.
     */
    private void returnToStart()
    {
        clearBody();
        pos.copyFrom(delta);
        if (rootSphere != null)
            rootSphere.clearCached();
        rotation.rotateInto(position, 16);
        saveMotion();
    }

    public final void simulate(int dt)
    {
        int lastTime = (int) System.currentTimeMillis();
        elapsed = curSpeed;
        speed = elapsed;
        active = false;

        // budget is wall-clock milliseconds, not a step count, and steps is the time still left.
        // radius 7864 with dt 65536 gives 7864. Casting currentTimeMillis to int wraps, but the
        // int difference stays correct for intervals under about 24 days.
        int budget = radius * dt >> 16;
        int steps = budget;

        // Each pass tries one step of elapsed time. A penetration rolls the step back by a halved
        // amount. A retry that then finds no contact at all moves it forward again, so the contact
        // time is found by bisection. Only a pass that gets past both checks commits, saving the
        // bodies and advancing the clock.
        while (!settled && steps > 0)
        {
            touched = false;
            flags = 0;
            int stepTime = elapsed;

            boolean finished;
            check:
            {
                // This is the rest test, skipped on a retry pass. finished becomes true only when
                // the ball is inactive, no active pin's head is above constants.bounce, and the
                // bodies' motion is small.
                if (!active)
                {
                    ball.updateActivity();
                    boolean pinHeadUp = false;
                    int headsDown = 0;
                    for (int i = 0; i < 10; i++)
                    {
                        Player pin = pins[i];
                        pin.updateActivity();
                        if (!pinHeadUp)
                        {
                            pinHeadUp = pin.active && pin.getHead().posY > pin.constants.bounce;
                            headsDown += pin.getHead().posY <= pin.constants.bounce ? 1 : 0;
                        }
                    }

                    if (!ball.active && !pinHeadUp)
                    {
                        boolean moving;
                        // If some head is above constants.bounce, a single pin at or above its own
                        // bounce keeps the simulation running. When all ten heads are down, their
                        // summed motion plus constants.tick is compared with constants.sampleCount instead;
                        // each inactive pin adds constants.tick.
                        if (headsDown != 10)
                        {
                            moving = false;
                            for (int i = 0; i < 10; i++)
                            {
                                Player pin = pins[i];
                                if (pin.motionMeasure() >= pin.bounce)
                                {
                                    moving = true;
                                    break;
                                }
                            }
                        } else
                        {
                            int sum = constants.tick;
                            for (int i = 0; i < 10; i++)
                                sum += pins[i].motionMeasure();
                            moving = sum > constants.sampleCount;
                        }

                        if (!moving)
                        {
                            finished = true;
                            break check;
                        }
                    }
                }

                // Pins are integrated only once pinsHit has been set by a contact with a kind-16
                // body; until then only the ball moves.
                if (pinsHit)
                {
                    for (int i = 0; i < 10; i++)
                    {
                        Player pin = pins[i];
                        if (pin.active)
                        {
                            pin.computeForces(stepForce, stepTorque);
                            pin.rootSphere.clearCached();
                            pin.applyForce(stepForce, stepTorque, stepTime);
                            pin.rotation.rotateInto(pin.position, 16);
                        }
                    }
                }

                if (ball.active)
                {
                    ball.computeForces(stepForce, stepTorque);
                    ball.rootSphere.clearCached();
                    ball.applyForce(stepForce, stepTorque, stepTime);
                    int ballZ = ball.pos.posZ;
                    // targetX is the friction weight used for contacts with box kind 2 that
                    // involve no pin. It follows the ball's z: baseLimit above constants.pinCount,
                    // dryFriction at or below constants.scale, and in between baseLimit plus drag per
                    // unit below mark. So 65536 (1.0) below mark adds 10271.
                    if (ballZ > constants.pinCount)
                        targetX = baseLimit;
                    else if (ballZ > constants.scale)
                        targetX = (int) ((long) (constants.pinCount - ballZ) * drag >> 16) + baseLimit;
                    else
                        targetX = dryFriction;
                    if (!ball.isBelowGround())
                    {
                        SceneNode ballSphere = ball.rootSphere;
                        if (!ballSphere.cached)
                            ballSphere.placeFocus(ball.pos, ball.position);
                        // A false result means a penetration was recorded and touched was set, or
                        // the contact list is full. The pass stops at once so the step can be
                        // rolled back, or the contacts it holds resolved.
                        if (!testBox(ballSphere, ball, lane)
                                || !testBox(ballSphere, ball, gutter)
                                || !testPlane(ballSphere, ball, leftWall)
                                || !testPlane(ballSphere, ball, rightWall)
                                || !testPlane(ballSphere, ball, backWall))
                        {
                            finished = false;
                            break check;
                        }
                        // Pins are tested against the ball only once the ball's z drops below
                        // its curSpeed. airborne stays set after the first overlap with the
                        // pin's shape until applyMode clears it, so later passes go straight to
                        // the fine test.
                        if (ball.pos.posZ < ball.curSpeed)
                        {
                            for (int i = 0; i < 10; i++)
                            {
                                Player pin = pins[i];
                                if (!pin.isBelowGround())
                                {
                                    if (!pin.airborne && ballSphere.intersectsBox(pin.shape))
                                        pin.airborne = true;
                                    if (pin.airborne && !testSpheres(pin.rootSphere, pin, ballSphere, ball))
                                    {
                                        finished = false;
                                        break check;
                                    }
                                }
                            }
                        }
                    }
                }

                if (pinsHit)
                {
                    for (int i = 0; i < 10; i++)
                    {
                        Player pin = pins[i];
                        if (!pin.isBelowGround())
                        {
                            SceneNode pinSphere = pin.rootSphere;
                            if (pin.active)
                            {
                                if (!pinSphere.cached)
                                    pinSphere.placeFocus(pin.pos, pin.position);
                                if (!testBox(pinSphere, pin, lane)
                                        || !testBox(pinSphere, pin, gutter)
                                        || !testPlane(pinSphere, pin, leftWall)
                                        || !testPlane(pinSphere, pin, rightWall)
                                        || !testPlane(pinSphere, pin, backWall))
                                {
                                    finished = false;
                                    break check;
                                }
                            }
                            // Each unordered pair is tested once, and only when at least one of
                            // the two bodies is active.
                            for (int j = i + 1; j < 10; j++)
                            {
                                Player otherPin = pins[j];
                                if ((pin.active || otherPin.active) && !otherPin.isBelowGround())
                                {
                                    if (!otherPin.airborne && pinSphere.intersectsBox(otherPin.shape))
                                        otherPin.airborne = true;
                                    if (otherPin.airborne && !testSpheres(pinSphere, pin, otherPin.rootSphere, otherPin))
                                    {
                                        finished = false;
                                        break check;
                                    }
                                }
                            }
                        }
                    }
                }
                // Falling through means the collision tests ran, so the world is not at rest.
                finished = false;
            }
            settled = finished;

            // A penetration was found, so step back and restore every body from its snapshot.
            // Setting active marks the next pass as a retry, which skips the rest test.
            if (touched)
            {
                rollback(false);
                active = true;
                if (mode != 5) restoreMotion();
                else restoreAll();
                continue;
            }
            // A retry that found no contact has stepped back too far, so move elapsed forward by
            // the halved amount and try again.
            if (flags == 0 && active)
            {
                rollback(true);
                if (mode != 5) restoreMotion();
                else restoreAll();
                continue;
            }

            // resolve recorded contacts one at a time until none is left penetrating
            boolean solving = true;
            int iterations = 0;
            while (solving)
            {
                // This guards against endless rescans. Reaching it ends simulate after the current
                // step is committed.
                if (++iterations >= 20000)
                {
                    settled = true;
                    break;
                }
                solving = false;

                for (int i = 0; i < flags; i++)
                {
                    SceneNode contact = contacts[i];
                    // checkCollision caches its value in contact.posY and sets contact.cached, so
                    // the call with constants.savedAt reuses it. After every impulse the scan restarts
                    // at contact 0.
                    if (checkCollision(contact, heading))
                    {
                        if (checkCollision(contact, constants.savedAt))
                        {
                            // Contacts that share a body with this one get cached cleared, so their
                            // velocity is recomputed after the impulse.
                            for (int j = 0; j < flags; j++)
                            {
                                SceneNode other = contacts[j];
                                if (other.body == contact.body
                                        || other.body == contact.otherBody
                                        || other.otherBody == contact.body
                                        || other.otherBody == contact.otherBody)
                                    other.cached = false;
                            }

                            SceneNode normal = contact.normal;

                            contactFrame.reset(16);

                            // writeState fills the world's velocity, anchor, position and
                            // offsetVec with a body's position, rotation, velocity and spin, in
                            // that order; here they are only scratch. armA and armB are the contact
                            // points relative to each body's position.
                            contact.body.writeState(velocity, anchor, position, offsetVec);
                            int armAX = contact.pointOnFirst.posX - velocity.posX;
                            int armAY = contact.pointOnFirst.posY - velocity.posY;
                            int armAZ = contact.pointOnFirst.posZ - velocity.posZ;

                            contact.otherBody.writeState(velocity, anchor, position, offsetVec);
                            int armBX = contact.pointOnSecond.posX - velocity.posX;
                            int armBY = contact.pointOnSecond.posY - velocity.posY;
                            int armBZ = contact.pointOnSecond.posZ - velocity.posZ;

                            // In contactFrame, (childCount, posY, scaleA) is the normal, (scaleC,
                            // matrixB, counter) is the tangent, and (posX, matrixT, matrixN) is
                            // normal × tangent. The impulse is later built in this frame as
                            // (tangentImpulse, 0, normalImpulse).
                            contactFrame.childCount = contact.normal.posX;
                            contactFrame.posY = contact.normal.posY;
                            contactFrame.scaleA = contact.normal.posZ;

                            // contact.posY is the relative normal velocity from checkCollision, not
                            // a distance. Removing its normal part from the relative velocity in
                            // contact.focus leaves the sliding velocity (slideX, slideY, slideZ),
                            // whose length is slideSpeed.
                            SceneNode rel = contact.focus;
                            int normalSpeed = contact.posY;
                            int slideX = rel.posX - (int) ((long) normal.posX * normalSpeed >> 16);
                            int slideY = rel.posY - (int) ((long) normal.posY * normalSpeed >> 16);
                            int slideZ = rel.posZ - (int) ((long) normal.posZ * normalSpeed >> 16);

                            int slideSpeed = GameState.sqrtShifted(16,
                                    (int) ((long) slideX * slideX >> 16)
                                            + (int) ((long) slideY * slideY >> 16)
                                            + (int) ((long) slideZ * slideZ >> 16));

                            // tangent direction; falls back to a vector perpendicular to the normal
                            if (slideSpeed < 10)
                            {
                                int flatLength = GameState.sqrtShifted(16,
                                        (int) ((long) normal.posX * normal.posX >> 16)
                                                + (int) ((long) normal.posZ * normal.posZ >> 16));
                                if (flatLength < 10)
                                {
                                    fallbackTangent.posX = 65536;
                                    fallbackTangent.posY = 0;
                                    fallbackTangent.posZ = 0;
                                } else
                                {
                                    // The fallback tangent (nz, 0, -nx) / |(nx, nz)| is horizontal
                                    // and perpendicular to the normal; a normal within 10 raw of
                                    // vertical uses the x axis. inverse is the 16.16 reciprocal of
                                    // flatLength.
                                    int inverse = (int) (4611686018427387904L / flatLength >> 30);
                                    fallbackTangent.posX = (int) ((long) inverse * normal.posZ >> 16);
                                    fallbackTangent.posY = 0;
                                    fallbackTangent.posZ = -(int) ((long) inverse * normal.posX >> 16);
                                }
                                contactFrame.scaleC = fallbackTangent.posX;
                                contactFrame.matrixB = fallbackTangent.posY;
                                contactFrame.counter = fallbackTangent.posZ;
                            } else
                            {
                                contactFrame.scaleC = (int) (((long) slideX << 16) / slideSpeed);
                                contactFrame.matrixB = (int) (((long) slideY << 16) / slideSpeed);
                                contactFrame.counter = (int) (((long) slideZ << 16) / slideSpeed);
                            }

                            contactFrame.posX = (int) ((long) normal.posY * contactFrame.counter >> 16) - (int) ((long) normal.posZ * contactFrame.matrixB >> 16);
                            contactFrame.matrixT = (int) ((long) normal.posZ * contactFrame.scaleC >> 16) - (int) ((long) normal.posX * contactFrame.counter >> 16);
                            contactFrame.matrixN = (int) ((long) normal.posX * contactFrame.matrixB >> 16) - (int) ((long) normal.posY * contactFrame.scaleC >> 16);

                            // frameArmA and angularVel receive armA and armB in the contact frame;
                            // on the world they are scratch, not motion.
                            contactFrame.transformBy(frameArmA, armAX, armAY, armAZ, 16);
                            contactFrame.transformBy(angularVel, armBX, armBY, armBZ, 16);

                            // restitution chosen from the kinds of the two bodies
                            Player bodyA = contact.body;
                            Player bodyB = contact.otherBody;
                            int restitution;
                            // Kinds are the flags set in the world constructor: 1 ball, 16
                            // pins, 2 and 4 boxes, 8 side planes, 32 rear plane. When A is a
                            // pin, the other body's kind decides, and two pins land on case
                            // 16. Mode 0 takes the larger getRestitution instead.
                            if (mode != 0)
                            {
                                byte kindA = (byte) bodyA.flags;
                                byte kindB = (byte) bodyB.flags;
                                if (kindA != 1 && kindB != 1)
                                {
                                    if (kindA == 16) kindA = kindB;
                                    switch (kindA)
                                    {
                                        case 2:
                                        case 4: restitution = powerScale; break;
                                        case 8: restitution = pinWallRestitution; break;
                                        case 16: restitution = pinPinRestitution; break;
                                        case 32: restitution = pinBackRestitution; break;
                                        default: restitution = pinPinRestitution; break;
                                    }
                                } else
                                {
                                    if (kindA == 1) kindA = kindB;
                                    switch (kindA)
                                    {
                                        case 2:
                                        case 4: restitution = ballBoxRestitution; break;
                                        case 8: restitution = ballWallRestitution; break;
                                        case 16: restitution = ballPinRestitution; break;
                                        case 32: restitution = ballBackRestitution; break;
                                        default: restitution = ballPinRestitution; break;
                                    }
                                }
                            } else
                                restitution = GameState.max(bodyA.getRestitution(), bodyB.getRestitution());

                            // friction chosen from the kinds of the two bodies
                            int friction;
                            if (mode != 0)
                            {
                                // Kinds are OR-ed together, so the first matching bit wins. A
                                // pin against box kind 2 uses standingPinLaneFriction while
                                // that pin's position.posY is above bestCount - counter, which
                                // is the standing test in pinsDownMask, and turnRate after it tips.
                                int kinds = bodyA.flags | bodyB.flags;

                                if ((kinds & 0x10) != 0)
                                {
                                    if ((kinds & 0x1) != 0)
                                        friction = ballPinFriction;
                                    else if ((kinds & 0x2) != 0)
                                    {
                                        int height;
                                        if (bodyA.flags == 16)
                                            height = bodyA.position.posY;
                                        else
                                            height = bodyB.position.posY;
                                        if (height > constants.bestCount - constants.counter)
                                            friction = standingPinLaneFriction;
                                        else
                                            friction = turnRate;
                                    } else if ((kinds & 0x8) != 0)
                                        friction = pinWallFriction;
                                    else if ((kinds & 0x20) != 0)
                                        friction = pinBackFriction;
                                    else if ((kinds & 0x4) != 0)
                                        friction = turnRate;
                                    else
                                        friction = floorY;
                                } else if ((kinds & 0x2) != 0)
                                    friction = targetX;
                                else if ((kinds & 0x4) != 0)
                                    friction = dryFriction;
                                else if ((kinds & 0x20) != 0)
                                    friction = bounce;
                                else
                                    friction = lowY;
                            } else
                                friction = GameState.min(bodyA.getFriction(), bodyB.getFriction());

                            int invMassA = bodyA.getInvMass();
                            int invMassB = bodyB.getInvMass();
                            int invInertiaA = bodyA.getInvInertia();
                            int invInertiaB = bodyB.getInvInertia();
                            // Two bodies that can neither move nor turn would give zero
                            // denominators, so they are treated as unit inverse masses.
                            if (invMassA < 10 && invMassB < 10 && invInertiaA < 10 && invInertiaB < 10)
                            {
                                invMassA = 65536;
                                invMassB = 65536;
                            }

                            // normalInvMass and tangentInvMass are the effective inverse masses
                            // along the normal and the tangent. Each is invMassA + invMassB plus,
                            // for each lever arm, the squared components off that axis times
                            // invInertiaA or invInertiaB. With no lever arm and
                            // invMassA = invMassB = 65536, normalInvMass is 131072.
                            int armAYSq = (int) ((long) frameArmA.posY * frameArmA.posY >> 16);
                            int armBYSq = (int) ((long) angularVel.posY * angularVel.posY >> 16);
                            int normalInvMass = (int) ((long) ((int) ((long) frameArmA.posX * frameArmA.posX >> 16) + armAYSq) * invInertiaA >> 16)
                                    + (invMassA + invMassB)
                                    + (int) ((long) ((int) ((long) angularVel.posX * angularVel.posX >> 16) + armBYSq) * invInertiaB >> 16);
                            int tangentInvMass = invMassA + invMassB
                                    + (int) ((long) (armAYSq + (int) ((long) frameArmA.posZ * frameArmA.posZ >> 16)) * invInertiaA >> 16)
                                    + (int) ((long) (armBYSq + (int) ((long) angularVel.posZ * angularVel.posZ >> 16)) * invInertiaB >> 16);

                            // wantedSpeed is the normal relative velocity wanted after the impulse:
                            // minus restitution times the current one, capped at -constants.savedAt.
                            // normalImpulse is the change divided by normalInvMass. Example:
                            // normalSpeed -65536, restitution 45875 and normalInvMass 131072 give
                            // wantedSpeed 45875 (before the cap) and normalImpulse
                            // 111411 / 2 = 55705.
                            int wantedSpeed = (int) ((long) normalSpeed * -restitution >> 16);
                            int speedCap = -constants.savedAt;
                            if (wantedSpeed > speedCap) wantedSpeed = speedCap;

                            int normalImpulse = (int) (((long) (wantedSpeed - normalSpeed) << 16) / normalInvMass);
                            // tangentImpulse is friction times the normal impulse, but it is never
                            // allowed below stopImpulse, the tangential impulse that would cancel
                            // the sliding speed slideSpeed.
                            int tangentImpulse = (int) ((long) normalImpulse * friction >> 16);

                            int stopImpulse = (int) (((long) -slideSpeed << 16) / tangentInvMass);
                            if (tangentImpulse < stopImpulse) tangentImpulse = stopImpulse;

                            // The terms multiplied by 0L are the zero middle component of the
                            // impulse (tangentImpulse, 0, normalImpulse). spinA is invInertiaA ·
                            // (armA × impulse) and spinB is invInertiaB · (armB × -impulse).
                            int crossZero = (int) (angularVel.posX * 0L >> 16);
                            int negTangent = -tangentImpulse;
                            int crossPart = (int) ((long) negTangent * angularVel.posZ >> 16);
                            int negNormal = -normalImpulse;
                            int crossY = crossPart - (int) ((long) angularVel.posX * negNormal >> 16);
                            int crossZ = crossZero - (int) ((long) negTangent * angularVel.posY >> 16);
                            int spinAX = (int) ((long) ((int) ((long) frameArmA.posY * normalImpulse >> 16)
                                    - (int) (frameArmA.posZ * 0L >> 16)) * invInertiaA >> 16);
                            int spinAY = (int) ((long) ((int) ((long) frameArmA.posZ * tangentImpulse >> 16)
                                    - (int) ((long) frameArmA.posX * normalImpulse >> 16)) * invInertiaA >> 16);
                            int spinAZ = (int) ((long) ((int) (frameArmA.posX * 0L >> 16)
                                    - (int) ((long) frameArmA.posY * tangentImpulse >> 16)) * invInertiaA >> 16);
                            int spinBX = (int) ((long) ((int) ((long) negNormal * angularVel.posY >> 16)
                                    - (int) (angularVel.posZ * 0L >> 16)) * invInertiaB >> 16);
                            int spinBZ = (int) ((long) crossZ * invInertiaB >> 16);

                            // transposedFrame gets the transposed contact frame
                            transposedFrame.scaleC = contactFrame.scaleC;
                            transposedFrame.matrixB = contactFrame.posX;
                            transposedFrame.counter = contactFrame.childCount;
                            transposedFrame.posX = contactFrame.matrixB;
                            transposedFrame.matrixT = contactFrame.matrixT;
                            transposedFrame.matrixN = contactFrame.posY;
                            transposedFrame.childCount = contactFrame.counter;
                            transposedFrame.posY = contactFrame.matrixN;
                            transposedFrame.scaleA = contactFrame.scaleA;
                            // The world-space impulse lands in pos. delta scales it by each body's
                            // inverse mass and applyImpulse adds it together with the spin change;
                            // body B gets the opposite sign.
                            transposedFrame.transformBy(pos, tangentImpulse, 0, normalImpulse, 16);
                            delta.posX = (int) ((long) pos.posX * invMassA >> 16);
                            delta.posY = (int) ((long) pos.posY * invMassA >> 16);
                            delta.posZ = (int) ((long) pos.posZ * invMassA >> 16);
                            transposedFrame.transformBy(spinChange, spinAX, spinAY, spinAZ, 16);
                            contact.body.applyImpulse(delta, spinChange);
                            delta.posX = (int) ((long) -pos.posX * invMassB >> 16);
                            delta.posY = (int) ((long) -pos.posY * invMassB >> 16);
                            delta.posZ = (int) ((long) -pos.posZ * invMassB >> 16);
                            transposedFrame.transformBy(spinChange, spinBX, (int) ((long) crossY * invInertiaB >> 16), spinBZ, 16);
                            contact.otherBody.applyImpulse(delta, spinChange);

                            // Static kinds ignore setActive. A contact with a pin sets
                            // pinsHit. If its relative normal velocity is above twice
                            // constants.savedAt, that velocity is added to recorder.strikesRun.
                            bodyA.setActive(true);
                            bodyB.setActive(true);
                            if (bodyA.flags == 16 || bodyB.flags == 16)
                            {
                                pinsHit = true;
                                if (normalSpeed > constants.savedAt << 1)
                                    recorder.strikesRun += normalSpeed;
                            }
                        }
                        solving = true;
                        break;
                    }
                }
            }

            // The step is committed: timeAccum totals simulated time and every body's snapshot
            // moves forward.
            timeAccum += elapsed;
            ball.saveMotion();
            pins[0].saveMotion();
            pins[1].saveMotion();
            pins[2].saveMotion();
            pins[3].saveMotion();
            pins[4].saveMotion();
            pins[5].saveMotion();
            pins[6].saveMotion();
            pins[7].saveMotion();
            pins[8].saveMotion();
            pins[9].saveMotion();
            // Once pinsHit is set, step growth is capped at pinsHitStepCap (262) instead of
            // baseSpeed.
            if (pinsHit) targetSpeed = pinsHitStepCap;

            // This adapts the next step. A pass that rolled back shrinks curSpeed by decay, never
            // below minSpeed; otherwise curSpeed grows by topSpeed up to targetSpeed. With the
            // world's values 524 becomes 262, then 131, then 65 clamped to 66. Growing from 262
            // gives 445, which a later pass caps at 524.
            if (elapsed < curSpeed)
                curSpeed = GameState.max(
                        (int) ((long) curSpeed * decay >> 16), minSpeed);
            else
                curSpeed = GameState.min(
                        (int) ((long) curSpeed * topSpeed >> 16), targetSpeed);

            recorder.duration += elapsed;
            // advanceFrame runs at most once per step, even if duration has passed several marks.
            // recorder.savedAt reaching 160 ends simulate at once with settled set.
            if (recorder.duration >= recorder.pinCount)
            {
                boolean samplesFull = recorder.savedAt == 160;
                if (!samplesFull)
                {
                    recorder.recordSample();
                    recorder.pinCount += recorder.counter;
                }
            }

            elapsed = curSpeed;
            speed = elapsed;
            active = false;
            if (recorder.savedAt == 160)
            {
                settled = true;
                return;
            }
            steps = budget - ((int) System.currentTimeMillis() - lastTime);
        }
    }

    /**
     * This is the inverse of saveMotion and puts a body back to the last committed step; active
     * comes from settled.
     */
    private void restoreMotion()
    {
        pos.posX = speed;
        pos.posY = radius;
        pos.posZ = targetSpeed;
        velocity.posX = elapsed;
        velocity.posY = decay;
        velocity.posZ = heading;
        angularVel.posX = maxAccel;
        angularVel.posY = minSpeed;
        angularVel.posZ = baseSpeed;
        rotation.copyFrom(anchor);
        active = settled;
    }

    private void restoreAll()
    {
        Player body = ball;
        if (body.mode != 5) body.restoreMotion();
        else body.restoreAll();
        // Restores the ball and all pins; a body in mode 5 restores its own bodies instead.
        for (int i = 0; i < 10; i++)
        {
            body = pins[i];
            if (body.mode != 5) body.restoreMotion();
            else body.restoreAll();
        }
    }

    /**
     * speed holds the last step adjustment and is halved on every call, never below minSpeed.
     * Forward adds it to elapsed and backward subtracts it. Example from elapsed 524: back gives
     * 262, back again gives 131, then forward gives 131 + 66 = 197 (65 clamps to 66). If elapsed
     * is already at minSpeed, a backward call sets settled and zeroes elapsed, which ends the
     * simulate loop.
     */
    private void rollback(boolean forward)
    {
        int step = speed;
        step >>= 1;
        if (step < minSpeed)
            step = minSpeed;

        speed = step;
        if (forward)
        {
            elapsed += step;
            return;
        }
        if (elapsed > minSpeed)
        {
            elapsed -= step;
            if (elapsed < minSpeed)
            {
                elapsed = minSpeed;
                return;
            }
        } else
        {
            settled = true;
            elapsed = 0;
        }
    }

    /**
     * Sets the world's step clock and allocates its scratch nodes. The length of contacts,
     * contactCount, is the capacity of one pass's contact list.
     */
    private void initScratch(int startSpeed, int timeBudget, int lowestSpeed, int contactCount, int growth, int shrink, int slop)
    {
        contacts = null;
        timeAccum = 0;
        baseSpeed = startSpeed;
        targetSpeed = startSpeed;
        minSpeed = lowestSpeed;
        curSpeed = startSpeed;
        radius = timeBudget;
        maxAccel = contactCount;
        topSpeed = growth;
        decay = shrink;
        heading = slop;
        speed = 0;
        elapsed = 0;
        velocity = new SceneNode(6);
        position = new SceneNode(6);
        offsetVec = new SceneNode(6);
        anchor = new SceneNode(5);
        contactFrame = new SceneNode(4);
        transposedFrame = new SceneNode(4);
        frameArmA = new SceneNode(6);
        angularVel = new SceneNode(6);
        pos = new SceneNode(6);
        delta = new SceneNode(6);
        spinChange = new SceneNode(6);
        fallbackTangent = new SceneNode(6);
        contacts = new SceneNode[maxAccel];
        for (int i = 0; i < maxAccel; i++)
            contacts[i] = new SceneNode(1);

        transposedFrame.reset(16);
    }

    /**
     * When standing is true the body returns to its start through applyMode and takes formation as
     * touched. When false it is parked at x = constants.tick with y and z at -6553600 (-100.0).
     */
    private void setStanding(boolean standing, boolean formation)
    {
        if (standing)
        {
            applyMode();
            touched = formation;
        } else
        {
            pos.posX = constants.tick;
            pos.posY = -6553600;
            pos.posZ = -6553600;
        }
    }

    /**
     * Builds an axis plane at offset. planeAxis picks x, y or z, and the unit normal along that
     * axis goes into targetSpeed, curSpeed and minSpeed. flipped flips the normal and clears
     * active, which testPlane reads as the opposite solid side.
     */
    private Player(int offset, byte planeAxis, boolean flipped, byte kind, int modeId)
    {
        mode = (byte) modeId;
        axis = planeAxis;
        radius = offset;
        heading = 0;
        active = !flipped;
        targetSpeed = 0;
        curSpeed = 0;
        minSpeed = 0;
        flags = kind;
        switch (planeAxis)
        {
            case 0:
                targetSpeed = 65536;
                curSpeed = 0;
                minSpeed = 0;
                break;

            case 1:
                targetSpeed = 0;
                curSpeed = 65536;
                minSpeed = 0;
                break;

            case 2:
                targetSpeed = 0;
                curSpeed = 0;
                minSpeed = 65536;
                break;
        }
        if (flipped)
        {
            targetSpeed = -targetSpeed;
            curSpeed = -curSpeed;
            minSpeed = -minSpeed;
        }
    }

    /**
     * Mode 5 and mode 0 reset only the step clock. Pins also clear airborne. Mode 4 zeroes pose
     * and motion, and every other mode, the ball included, returns to delta.
     */
    private void applyMode()
    {
        switch (mode)
        {
            case 0:
            case 5:
                resetState();
                break;

            case 1:
                airborne = false;
                returnToStart();
                break;

            case 4:
                clearBody();
                break;

            default:
                returnToStart();
                break;
        }
    }

    /**
     * Static kinds (2, 3, 6) report zero pose and motion, so contact maths treats them as fixed.
     */
    private void writeState(SceneNode outPos, SceneNode outRotation, SceneNode outVelocity, SceneNode outSpin)
    {
        switch (mode)
        {
            case 2:
            case 3:
            case 6:
                outPos.posX = outPos.posY = outPos.posZ = 0;
                outVelocity.posX = outVelocity.posY = outVelocity.posZ = 0;
                outSpin.posX = outSpin.posY = outSpin.posZ = 0;
                outRotation.setIdentity();
                break;

            default:
                outPos.posX = pos.posX;
                outPos.posY = pos.posY;
                outPos.posZ = pos.posZ;
                outVelocity.posX = velocity.posX;
                outVelocity.posY = velocity.posY;
                outVelocity.posZ = velocity.posZ;
                outSpin.posX = angularVel.posX;
                outSpin.posY = angularVel.posY;
                outSpin.posZ = angularVel.posZ;
                outRotation.copyFrom(rotation);
                break;
        }
    }

    /**
     * All bodies but pins get constants.cursorPos as the force and no torque. A pin also gets a
     * righting torque while near its start spot (delta) if it meets all of these: x within
     * minX..maxX, z at least constants.duration, position.posY at least strikesRun, y at most lowY,
     * and small speed and spin. It is set at rest upright instead when it is also nearly straight
     * and barely spinning.
     */
    private void computeForces(SceneNode force, SceneNode torque)
    {
        if (mode != 1)
        {
            force.copyFrom(constants.cursorPos);
            torque.posX = torque.posY = torque.posZ = 0;
            return;
        }
        if (!(pos.posX < constants.startOffset || pos.posX > constants.rollSpeed || pos.posZ < constants.duration || position.posY < constants.strikesRun
                || pos.posY > lowY || velocity.lengthSquared(16) >= constants.value
                || angularVel.lengthSquared(16) > constants.phase))
        {
            int dx = pos.posX - delta.posX;
            int dy = pos.posY - delta.posY;
            int dz = pos.posZ - delta.posZ;
            int distSq = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16);
            if (distSq <= constants.ballSize)
            {
                if (constants.bestCount - position.posY < constants.stepCount && angularVel.lengthSquared(16) < constants.pinSize)
                {
                    // come to rest
                    force.copyFrom(constants.tempPoint);
                    torque.copyFrom(constants.tempPoint);
                    angularVel.copyFrom(constants.tempPoint);
                    velocity.copyFrom(constants.tempPoint);
                    rotation.setIdentity();
                    position.posX = 0;
                    position.posY = 65536;
                    position.posZ = 0;
                    active = false;
                    return;
                }
                // The 0 and 16777216 (1.0 in 8.24) factors are the up vector (0, 1, 0). The torque
                // works out to rollGain · (position.z, 0, -position.x), which is rollGain · (up ×
                // position), plus spinScale times the current spin.
                int zero = constants.tick << 8;
                int ax = position.posX << 8;
                int az = position.posZ << 8;
                int cy = (int) (ax * 0L >> 24) - (int) (0L * az >> 24);
                torque.posX = (int) ((long) constants.width
                        * ((int) ((long) az * 16777216 >> 24) - (int) (zero * 0L >> 24) >> 8)
                        >> 16);
                torque.posY = (int) ((long) constants.width * (cy >> 8) >> 16);
                torque.posZ = (int) ((long) ((int) (0L * zero >> 24)
                        - (int) ((long) ax * 16777216 >> 24) >> 8) * constants.width >> 16);
                torque.copyFrom(torque.plus(angularVel.scaledBy(constants.peak, 16)));
                force.copyFrom(constants.cursorPos);
                return;
            }
        }
        force.copyFrom(constants.cursorPos);
        torque.posX = torque.posY = torque.posZ = 0;
    }

    /**
     * Static kinds ignore impulses. A pin with touched set clears the flag and treats this
     * first impulse specially. A z between floorY and constants.tick becomes a kick built from
     * turnRate, the impulse's y and curSpeed. A z below floorY gets drag added to y.
     */
    private void applyImpulse(SceneNode impulse, SceneNode spin)
    {
        switch (mode)
        {
            case 1:
                if (touched)
                {
                    touched = false;
                    if (impulse.posZ >= floorY && impulse.posZ <= constants.tick)
                    {
                        int side = impulse.posX >= constants.tick ? turnRate : -turnRate;
                        SceneNode kickDir = GameState.newVector(side, impulse.posY, constants.tick);
                        int scale = curSpeed;
                        SceneNode scaled;
                        // Nodes come from the shared cachedNodes stack while nodePoolTop is at
                        // least 0. All three go back afterwards, so none may be kept.
                        if (GameState.vectorPoolTop >= 0)
                            scaled = GameState.vectorPool[GameState.vectorPoolTop--];
                        else
                            scaled = new SceneNode(6);
                        impulse.blendInto(scaled, kickDir.posX, kickDir.posY, kickDir.posZ, scale, 16);
                        SceneNode sum = velocity.plus(scaled);
                        velocity.copyFrom(sum);
                        GameState.vectorPool[++GameState.vectorPoolTop] = kickDir;
                        GameState.vectorPool[++GameState.vectorPoolTop] = scaled;
                        GameState.vectorPool[++GameState.vectorPoolTop] = sum;
                    } else if (impulse.posZ < floorY)
                    {
                        velocity.posX += impulse.posX;
                        velocity.posY += impulse.posY + drag;
                        velocity.posZ += impulse.posZ;
                    } else
                    {
                        velocity.addInPlace(impulse);
                    }
                } else
                {
                    velocity.addInPlace(impulse);
                }
                angularVel.addInPlace(spin);
                break;

            case 2:
            case 3:
            case 6:
                break;

            default:
                velocity.addInPlace(impulse);
                angularVel.addInPlace(spin);
                break;
        }
    }

    /**
     * Most bodies report the point targetX along position from pos; the ball (7) uses offsetVec
     * instead.
     */
    public final void getWorldPoint(SceneNode outPoint, SceneNode outRotation)
    {
        if (mode != 7)
        {
            outPoint.posX = (int) ((long) position.posX * targetX >> 16) + pos.posX;
            outPoint.posY = (int) ((long) position.posY * targetX >> 16) + pos.posY;
            outPoint.posZ = (int) ((long) position.posZ * targetX >> 16) + pos.posZ;
            outRotation.copyFrom(rotation);
        } else
        {
            outPoint.posX = pos.posX + offsetVec.posX;
            outPoint.posY = pos.posY + offsetVec.posY;
            outPoint.posZ = pos.posZ + offsetVec.posZ;
            outRotation.copyFrom(rotation);
        }
    }

    /**
     * A pin is a tree of spheres. rootSphere is the root with two groups, each the parent of
     * three leaves, and headSphere (head) is the node getHead tracks. The shape box spans boxMin to
     * boxMax, and flags 16 marks a pin in the contact tables.
     */
    private Player(short number, int mass, int inertia, SceneNode start,
                   SceneNode orientation, GameState state, int modeId)
    {
        mode = (byte) modeId;
        initBody(mass, inertia, start, orientation, state);
        curSpeed = 58982;
        floorY = -327680;
        turnRate = 131072;
        drag = 131072;
        targetX = 0;
        shape = new GameState(8);
        lowY = 0;
        SceneNode up = new SceneNode(GameState.newVector(0, 65536, 0), 6);
        targetX = 12484 - constants.cursor;
        lowY = pos.posY + 2622;
        SceneNode head = new SceneNode(813, 1311, 0, up.scaledBy(22413 - constants.cursor, 16), 3);
        SceneNode neck = new SceneNode(354, 1311, 0, up.scaledBy(19137 - constants.cursor, 16), 3);
        SceneNode lowNeck = new SceneNode(354, 1311, 0, up.scaledBy(16450 - constants.cursor, 16), 3);
        SceneNode shoulder = new SceneNode(1514, 1311, 0, up.scaledBy(13107 - constants.cursor, 16), 3);
        SceneNode belly = new SceneNode(2654, 1311, 0, up.scaledBy(7471 - constants.cursor, 16), 3);
        SceneNode foot = new SceneNode(1514, 1311, 0, up.scaledBy(2818 - constants.cursor, 16), 3);
        rootSphere = new SceneNode(13795, 1311, 2, up.scaledBy(12484 - constants.cursor, 16), 3);
        SceneNode lowerGroup = GameState.blendVectors(foot, shoulder, 3);
        SceneNode upperGroup = GameState.blendVectors(lowNeck, head, 3);
        rootSphere.addChild(lowerGroup);
        rootSphere.addChild(upperGroup);
        lowerGroup.addChild(shoulder);
        lowerGroup.addChild(belly);
        lowerGroup.addChild(foot);
        upperGroup.addChild(head);
        upperGroup.addChild(neck);
        upperGroup.addChild(lowNeck);
        headSphere = head;
        SceneNode boxMin = new SceneNode(-173933856, -constants.cursor, -173933856, 6);
        SceneNode boxMax = new SceneNode(173933856, 24969 - constants.cursor, 173933856, 6);
        GameState bounds = new GameState(boxMin, boxMax, 8);
        shape.cursorPos.copyFrom(bounds.cursorPos);
        shape.tempPoint.copyFrom(bounds.tempPoint);
        flags = 16;
    }

    /**
     * The ball has a single-node shape, flags 1, and an offsetVec raised by margin.
     */
    private Player(int ballRadius, int margin, int mass, int inertia, SceneNode start,
                   SceneNode orientation, int pinDistance, GameState state, int modeId)
    {
        mode = (byte) modeId;
        initBody(mass, inertia, start, orientation, state);
        curSpeed = ballRadius * 4 - pinDistance;
        offsetVec = new SceneNode(0, margin, 0, 6);
        rootSphere = new SceneNode(ballRadius, margin, 0, GameState.emptyVector(), 3);
        flags = 1;
    }

    /**
     * start is copied into delta as the return spot that returnToStart uses.
     */
    private void initBody(int mass, int inertia, SceneNode start, SceneNode orientation,
                            GameState state)
    {
        initMotion(mass, inertia, 0, 0, start, orientation);
        constants = state;
        delta = new SceneNode(start, 6);
        // 2^62 / inertia >> 30 is 2^32 / inertia, the 16.16 reciprocal of inertia: inertia = 131072
        // (2.0) gives 32768 (0.5). A zero inertia throws ArithmeticException.
        long invInertia = (int) (4611686018427387904L / inertia >> 30);
        int restSpeed = state.savedAt;
        // bounce is the level, in motionMeasure units, at or above which this body keeps the
        // simulation running. It grows with constants.savedAt squared and with constants.spin.
        bounce = (int) ((long) (int) (invInertia * (int) ((long) restSpeed * restSpeed >> 16) >> 16) * state.strikeCount >> 16);
        position = new SceneNode(6);
        rotation.rotateInto(position, 16);
    }

    /**
     * This tests a sphere-tree node against an axis plane. distance is the center's signed distance
     * from plane.radius along plane.axis. plane.active picks which side is solid and plane.heading
     * is the surface offset. A center on the solid side is a penetration. Otherwise the node is a
     * contact candidate when its outer radius (posX) reaches the plane. The normal comes from
     * (targetSpeed, curSpeed, minSpeed) and the point lies at posZ from the center. Results stay in
     * probe until the next test overwrites them.
     */
    private boolean testPlane(SceneNode node, Player player, Player plane)
    {
        boolean proceed = true;
        GameState state = probe;
        int distance = 0;
        SceneNode center = node.focus;
        SceneNode surface = state.auxPoint;
        switch (plane.axis)
        {
            case 0:
                distance = center.posX - plane.radius;
                surface.posX = plane.radius;
                surface.posY = center.posY;
                surface.posZ = center.posZ;
                break;

            case 1:
                distance = center.posY - plane.radius;
                surface.posX = center.posX;
                surface.posY = plane.radius;
                surface.posZ = center.posZ;
                break;

            case 2:
                distance = center.posZ - plane.radius;
                surface.posX = center.posX;
                surface.posY = center.posY;
                surface.posZ = plane.radius;
                break;
        }
        boolean hit;
        // The center is past the plane, so value is set to heading and the leaf check compares
        // that with posZ. No contact point is needed for a penetration.
        if (distance >= plane.heading && plane.active || distance <= plane.heading && !plane.active)
        {
            state.value = plane.heading;
            hit = true;
        } else
        {
            if (distance < 0)
                distance = -distance;
            state.value = distance;
            if (state.value < node.posX)
            {
                SceneNode normal = state.tempPoint;
                normal.posX = plane.targetSpeed;
                normal.posY = plane.curSpeed;
                normal.posZ = plane.minSpeed;
                int sphereRadius = node.posZ;
                SceneNode point = state.cursorPos;
                point.posX = (int) ((long) plane.targetSpeed * sphereRadius >> 16) + center.posX;
                point.posY = (int) ((long) plane.curSpeed * sphereRadius >> 16) + center.posY;
                point.posZ = (int) ((long) plane.minSpeed * sphereRadius >> 16) + center.posZ;
                hit = true;
            } else
                hit = false;
        }
        int childCount = node.childCount;
        if (childCount == 0)
        {
            if (hit)
            {
                if (probe.value <= node.posZ)
                {
                    recordContact((byte) 2, player, plane, probe.cursorPos, probe.auxPoint, probe.tempPoint);
                    proceed = false;
                } else if (!recordContact((byte) 1, player, plane, probe.cursorPos, probe.auxPoint, probe.tempPoint))
                    proceed = false;
            }
        } else if (hit)
        {
            for (int i = 0; i < childCount; i++)
            {
                SceneNode child = node.childList[i];
                // cached marks a node already placed for the current pose. Otherwise placeFocus
                // positions it from pos and position.
                if (!child.cached)
                    child.placeFocus(player.pos, player.position);
                proceed = testPlane(child, player, plane);
                if (!proceed)
                    break;
            }
        }
        return proceed;
    }

    /**
     * This tests sphere tree against sphere tree. For two leaves, a squared center distance within
     * (posZ + posZ)² is a penetration. Within the squared sum of the posX values it is a contact,
     * with the unit normal pointing from A to B. While the posZ spheres overlap, the side that is
     * not a leaf is split. Swapping the arguments also swaps the contact's body and otherBody.
     * Each 16.16 square fits an int only while the center difference is under about 181.0 units.
     */
    private boolean testSpheres(SceneNode node, Player player, SceneNode otherNode, Player other)
    {
        boolean proceed = true;
        if (!node.cached)
            node.placeFocus(player.pos, player.position);
        if (!otherNode.cached)
            otherNode.placeFocus(other.pos, other.position);
        SceneNode centerA = node.focus;
        SceneNode centerB = otherNode.focus;
        int radiusA = node.posZ;
        int radiusB = otherNode.posZ;
        int reach = radiusA + radiusB;
        int childCountA = node.childCount;
        int childCountB = otherNode.childCount;
        int dx = centerB.posX - centerA.posX;
        int dy = centerB.posY - centerA.posY;
        int dz = centerB.posZ - centerA.posZ;
        int distSq = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16);
        if (childCountA == 0 && childCountB == 0)
        {
            if (distSq <= (int) ((long) reach * reach >> 16))
            {
                recordContact((byte) 2, player, other, pointA, pointB, contactNormal);
                proceed = false;
            } else if (distSq < (int) ((long) (node.posX + otherNode.posX) * (node.posX + otherNode.posX) >> 16))
            {
                // invDist is the 16.16 reciprocal of the center distance, so (nx, ny, nz) is the
                // unit normal.
                int invDist = (int) (4611686018427387904L / GameState.sqrtShifted(16, distSq) >> 30);
                int nx = (int) ((long) dx * invDist >> 16);
                int ny = (int) ((long) dy * invDist >> 16);
                int nz = (int) ((long) dz * invDist >> 16);
                pointA.posX = (int) ((long) nx * radiusA >> 16) + centerA.posX;
                pointA.posY = (int) ((long) ny * radiusA >> 16) + centerA.posY;
                pointA.posZ = (int) ((long) nz * radiusA >> 16) + centerA.posZ;
                pointB.posX = centerB.posX - (int) ((long) nx * radiusB >> 16);
                pointB.posY = centerB.posY - (int) ((long) ny * radiusB >> 16);
                pointB.posZ = centerB.posZ - (int) ((long) nz * radiusB >> 16);
                contactNormal.posX = nx;
                contactNormal.posY = ny;
                contactNormal.posZ = nz;
                if (!recordContact((byte) 1, player, other, pointA, pointB, contactNormal))
                    proceed = false;
            }
        } else if (distSq < (int) ((long) reach * reach >> 16))
        {
            if (childCountA == 0)
            {
                for (int i = 0; i < childCountB; i++)
                {
                    proceed = testSpheres(otherNode.childList[i], other, node, player);
                    if (!proceed)
                        break;
                }

                return proceed;
            }
            for (int i = 0; i < childCountA; i++)
            {
                proceed = testSpheres(node.childList[i], player, otherNode, other);
                if (!proceed)
                    break;
            }

        }
        return proceed;
    }

    /**
     * Kind 1 appends a contact at index flags and returns true, or returns false when the list is
     * full. It copies the points and normal because the callers reuse those nodes in the next
     * test. Kind 2 is a penetration: it sets touched and returns false so callers stop testing.
     * Kind 0 records nothing.
     */
    private boolean recordContact(byte kind, Player player, Player other, SceneNode onPlayer, SceneNode onOther, SceneNode normal)
    {
        switch (kind)
        {
            case 0:
            default:
                break;

            case 1:
                if (flags == contacts.length)
                    return false;
                SceneNode slot = contacts[flags];
                slot.body = player;
                slot.otherBody = other;
                slot.pointOnFirst.copyFrom(onPlayer);
                slot.pointOnSecond.copyFrom(onOther);
                slot.normal.copyFrom(normal);
                slot.cached = false;
                flags++;
                break;

            case 2:
                touched = true;
                return false;
        }
        return true;
    }

    /**
     * This tests a node against an axis-aligned box with min shape.cursorPos and max
     * shape.tempPoint. A node whose lowest point is above the box top plus constants.stepCount is
     * skipped. The squared distance grows only on axes where the center lies outside the box. A
     * distance within node.counter is a hit, and at a leaf, within coreThreshold, a penetration.
     */
    private boolean testBox(SceneNode node, Player player, Player box)
    {
        boolean proceed = true;
        int hit = 0;
        int childCount = node.childCount;
        if (node.focus.posY - node.posX <= box.shape.tempPoint.posY + constants.stepCount)
        {
            GameState boxState = box.shape;
            GameState state = probe;
            SceneNode max = boxState.tempPoint;
            SceneNode min = boxState.cursorPos;
            SceneNode center = node.focus;
            int cx = center.posX;
            int cy = center.posY;
            int cz = center.posZ;
            int gapX = constants.tick;
            int gapY = constants.tick;
            int gapZ = constants.tick;
            int distSq = constants.tick;
            if (cx > max.posX)
            {
                gapX = cx - max.posX;
                distSq += (int) ((long) gapX * gapX >> 16);
            } else if (cx < min.posX)
            {
                gapX = cx - min.posX;
                distSq += (int) ((long) gapX * gapX >> 16);
            }
            if (cy > max.posY)
            {
                gapY = cy - max.posY;
                distSq += (int) ((long) gapY * gapY >> 16);
            } else if (cy < min.posY)
            {
                gapY = cy - min.posY;
                distSq += (int) ((long) gapY * gapY >> 16);
            }
            if (cz > max.posZ)
            {
                gapZ = cz - max.posZ;
                distSq += (int) ((long) gapZ * gapZ >> 16);
            } else if (cz < min.posZ)
            {
                gapZ = cz - min.posZ;
                distSq += (int) ((long) gapZ * gapZ >> 16);
            }
            if (distSq <= node.counter)
            {
                state.counter = distSq;
                // The normal points from the center toward the box and the point lies at posZ on
                // the node; a penetrating leaf needs neither.
                if (node.childCount == 0 && distSq > node.threshold)
                {
                    int invDist = (int) (4611686018427387904L / GameState.sqrtShifted(16, distSq) >> 30);
                    int nx = -(int) ((long) gapX * invDist >> 16);
                    int ny = -(int) ((long) gapY * invDist >> 16);
                    int nz = -(int) ((long) gapZ * invDist >> 16);
                    state.tempPoint.posX = nx;
                    state.tempPoint.posY = ny;
                    state.tempPoint.posZ = nz;
                    int sphereRadius = node.posZ;
                    SceneNode point = state.cursorPos;
                    point.posX = (int) ((long) nx * sphereRadius >> 16) + cx;
                    point.posY = (int) ((long) ny * sphereRadius >> 16) + cy;
                    point.posZ = (int) ((long) nz * sphereRadius >> 16) + cz;
                    SceneNode surface = state.auxPoint;
                    surface.posX = cx - nx;
                    surface.posY = cy - ny;
                    surface.posZ = cz - nz;
                }
                hit = 1;
            }
        }
        if (childCount == 0)
        {
            if (hit != 0)
            {
                if (probe.counter <= node.threshold)
                {
                    recordContact((byte) 2, player, box, probe.cursorPos, probe.auxPoint, probe.tempPoint);
                    proceed = false;
                } else
                {
                    // The ball reaching box kind 4 sets gutterBall (only before scoring) and
                    // airborne on the world; prepareThrow clears both.
                    if (player.flags == 1 && box.flags == 4)
                    {
                        if (!pinsHit)
                            gutterBall = true;
                        airborne = true;
                    }
                    if (!recordContact((byte) 1, player, box, probe.cursorPos, probe.auxPoint, probe.tempPoint))
                        proceed = false;
                }
            }
        } else if (hit != 0)
        {
            for (int i = 0; i < childCount; i++)
            {
                SceneNode child = node.childList[i];
                if (!child.cached)
                    child.placeFocus(player.pos, player.position);
                proceed = testBox(child, player, box);
                if (!proceed)
                    break;
            }

        }
        return proceed;
    }

    private Player(SceneNode boxMin, SceneNode boxMax, byte kind, int modeId)
    {
        mode = (byte) modeId;
        shape = new GameState(boxMin, boxMax, 8);
        flags = kind;
    }

    private SceneNode getHead()
    {
        if (!headSphere.cached)
            headSphere.placeFocus(pos, position);
        return headSphere.focus;
    }

    /**
     * baseLimit and powerScale are 16.16 reciprocals of mass and inertia, so neither may be 0. The
     * closing saveMotion makes the first rollback return to the start pose.
     */
    private void initMotion(int mass, int inertia, int restitution, int friction, SceneNode start, SceneNode orientation)
    {
        velocity = new SceneNode(GameState.emptyVector(), 6);
        angularVel = new SceneNode(GameState.emptyVector(), 6);
        baseLimit = (int) (4611686018427387904L / mass >> 30);
        powerScale = (int) (4611686018427387904L / inertia >> 30);
        pos = new SceneNode(start, 6);
        rotation = new SceneNode(orientation, 5);
        topSpeed = restitution;
        timeAccum = friction;
        speed = 0;
        radius = 0;
        targetSpeed = 0;
        elapsed = 0;
        decay = 0;
        heading = 0;
        maxAccel = 0;
        minSpeed = 0;
        baseSpeed = 0;
        anchor = new SceneNode(5);
        saveMotion();
    }

    /**
     * This advances a body by stepTime. Velocity gains force × stepTime and position moves by the
     * average of old and new velocity times stepTime; spin and rotation follow the same rule.
     * Example: stepTime = 32768, vy 0 and force y -655360 give vy -327680 and lower pos y by 81920.
     */
    private void applyForce(SceneNode force, SceneNode torque, int stepTime)
    {
        int vx = velocity.posX + (int) ((long) force.posX * stepTime >> 16);
        pos.posX = (int) ((long) (vx + velocity.posX >> 1) * (long) stepTime >> 16) + pos.posX;
        int vy = velocity.posY + (int) ((long) force.posY * stepTime >> 16);
        pos.posY = (int) ((long) (velocity.posY + vy >> 1) * (long) stepTime >> 16) + pos.posY;
        int vz = velocity.posZ + (int) ((long) force.posZ * stepTime >> 16);
        pos.posZ = (int) ((long) (velocity.posZ + vz >> 1) * (long) stepTime >> 16) + pos.posZ;
        velocity.posX = vx;
        velocity.posY = vy;
        velocity.posZ = vz;

        int wx = angularVel.posX + (int) ((long) torque.posX * stepTime >> 16);
        int wy = angularVel.posY + (int) ((long) torque.posY * stepTime >> 16);
        int wz = angularVel.posZ + (int) ((long) torque.posZ * stepTime >> 16);
        // angularVel holds the rotation over this step until the end of the method
        angularVel.posX = (int) ((long) (wx + angularVel.posX >> 1) * (long) stepTime >> 16);
        angularVel.posY = (int) ((long) (wy + angularVel.posY >> 1) * (long) stepTime >> 16);
        angularVel.posZ = (int) ((long) (wz + angularVel.posZ >> 1) * (long) stepTime >> 16);

        // length of the step rotation, taken with a shifted 64-bit square root
        long sx = angularVel.posX;
        long sy = angularVel.posY;
        long sz = angularVel.posZ;
        long lenSq = sx * sx + sy * sy + sz * sz;
        long topBits = -2305843009213693952L;
        int shift;
        // shift counts the leading zero bit pairs of lenSq, testing three top bits and stopping at
        // 28, so the top 32 bits passed to sqrtShifted keep their precision. Shifting the square
        // by an even count lets the root be rescaled to 16.16 by a whole power of two.
        for (shift = 0; (lenSq & topBits) == 0L && shift < 28; shift += 2, topBits >>= 2)
        {
        }
        int drop = 32 - shift;
        int high = (int) (lenSq >> drop);
        int angle;
        if (drop >= 16)
            angle = GameState.sqrtShifted(shift, high) << drop - 16;
        else
            angle = GameState.sqrtShifted(shift, high) >> 16 - drop;

        // step rotation as a quaternion in 4.28 fixed point
        int qw;
        int qx;
        int qy;
        int qz;
        // A step below 10 raw counts as no rotation, which also keeps the divisions by angle away
        // from zero.
        if (angle < 10)
        {
            qw = 268435456;
            qx = 0;
            qy = 0;
            qz = 0;
        } else
        {
            // halfT is angle / 2.
            int halfT = (int) ((long) angle * 32768 >> 16);

            // 205887 is pi in 16.16; polynomial sine of the half angle
            int sinSign = 1;
            int pi = 205887;
            int halfPi = 205887 >> 1;
            int sinHalfT = halfT;
            int twoPi = 205887 << 1;
            // Reduce the angle to [0, 2π], then fold it into [0, π/2] with a sign.
            while (sinHalfT > twoPi)
                sinHalfT -= twoPi;
            while (sinHalfT < 0)
                sinHalfT += twoPi;
            if (sinHalfT > halfPi && sinHalfT <= pi)
            {
                sinHalfT = pi - sinHalfT;
            } else if (sinHalfT > pi && sinHalfT <= pi + halfPi)
            {
                sinHalfT -= pi;
                sinSign = -1;
            } else if (sinHalfT > pi + halfPi)
            {
                sinHalfT = (pi << 1) - sinHalfT;
                sinSign = -1;
            }
            int sinSq = (int) ((long) sinHalfT * sinHalfT >> 16);
            int sin = (int) ((long) ((int) ((long) sinSq * ((int) ((long) sinSq * 498 >> 16) - 10882) >> 16) + 65536) * sinHalfT
                    >> 16) * sinSign;

            // polynomial cosine of the half angle
            int cosSign = 1;
            while (halfT > twoPi)
                halfT -= twoPi;
            while (halfT < 0)
                halfT += twoPi;
            if (halfT > halfPi && halfT <= pi)
            {
                halfT = pi - halfT;
                cosSign = -1;
            } else if (halfT > halfPi && halfT <= pi + halfPi)
            {
                halfT -= pi;
                cosSign = -1;
            } else if (halfT > pi + halfPi)
            {
                halfT = (pi << 1) - halfT;
            }
            int cosSq = (int) ((long) halfT * halfT >> 16);
            // The 16.16 results are shifted left by 12 into 4.28; the axis is angularVel / angle.
            qw = ((int) ((long) cosSq * ((int) ((long) cosSq * 2428 >> 16) - 32551) >> 16) + 65536) * cosSign << 12;
            qx = (int) ((long) (int) (((long) angularVel.posX << 16) / angle) * sin >> 16) << 12;
            qy = (int) ((long) (int) (((long) angularVel.posY << 16) / angle) * sin >> 16) << 12;
            qz = (int) ((long) (int) (((long) angularVel.posZ << 16) / angle) * sin >> 16) << 12;
        }

        // rotation = rotation * step, then renormalize
        int newW = (int) ((long) rotation.posZ * qw >> 28)
                - ((int) ((long) rotation.posX * qx >> 28) + (int) ((long) rotation.posY * qy >> 28) + (int) ((long) rotation.depth * qz >> 28));
        int newX = (int) ((long) rotation.posX * qw >> 28) + (int) ((long) rotation.posZ * qx >> 28) + (int) ((long) rotation.depth * qy >> 28)
                - (int) ((long) rotation.posY * qz >> 28);
        int newY = (int) ((long) rotation.posY * qw >> 28) + (int) ((long) rotation.posZ * qy >> 28) - (int) ((long) rotation.depth * qx >> 28)
                + (int) ((long) rotation.posX * qz >> 28);
        int newZ = (int) ((long) rotation.depth * qw >> 28) + (int) ((long) rotation.posZ * qz >> 28) + (int) ((long) rotation.posY * qx >> 28)
                - (int) ((long) rotation.posX * qy >> 28);
        // rotation keeps w in posZ and x, y, z in posX, posY and posY2.
        rotation.posZ = newW;
        rotation.posX = newX;
        rotation.posY = newY;
        rotation.depth = newZ;
        int rx = rotation.posX;
        int ry = rotation.posY;
        int rz = rotation.depth;
        int rw = rotation.posZ;
        // 2^62 / s >> 6 is 2^56 / s. For s = 2^28 (1.0 in 4.28) it gives 2^28, so each component
        // is scaled back to unit length.
        int invLen = (int) (4611686018427387904L / GameState.sqrtShifted(28,
                (int) ((long) rx * rx >> 28) + (int) ((long) ry * ry >> 28) + (int) ((long) rz * rz >> 28)
                        + (int) ((long) rw * rw >> 28)) >> 6);
        rotation.posZ = (int) ((long) rotation.posZ * invLen >> 28);
        rotation.posX = (int) ((long) rotation.posX * invLen >> 28);
        rotation.posY = (int) ((long) rotation.posY * invLen >> 28);
        rotation.depth = (int) ((long) rotation.depth * invLen >> 28);

        // Restore the end-of-step spin now that the step vector is no longer needed.
        angularVel.posX = wx;
        angularVel.posY = wy;
        angularVel.posZ = wz;
    }

    /**
     * Computes the relative velocity of the two bodies at their contact points, each being
     * velocity plus spin × lever arm, and keeps it in contact.focus. Its normal component goes to
     * contact.posY, and cached marks it current until a nearby impulse clears it.
     */
    private boolean checkCollision(SceneNode contact, int tolerance)
    {
        if (!contact.cached)
        {
            contact.body.writeState(velocity, anchor, position, offsetVec);
            SceneNode onA = contact.pointOnFirst;
            int ay = onA.posY - velocity.posY;
            int ax = onA.posX - velocity.posX;
            int az = onA.posZ - velocity.posZ;
            int crossAY = (int) ((long) ax * offsetVec.posZ >> 16) - (int) ((long) offsetVec.posX * az >> 16);
            int crossAZ = (int) ((long) offsetVec.posX * ay >> 16) - (int) ((long) ax * offsetVec.posY >> 16);
            int velAX = position.posX + ((int) ((long) az * offsetVec.posY >> 16) - (int) ((long) ay * offsetVec.posZ >> 16));
            int velAY = crossAY + position.posY;
            int velAZ = crossAZ + position.posZ;

            contact.otherBody.writeState(velocity, anchor, position, offsetVec);
            SceneNode onB = contact.pointOnSecond;
            int by = onB.posY - velocity.posY;
            int bx = onB.posX - velocity.posX;
            int bz = onB.posZ - velocity.posZ;
            int crossBY = (int) ((long) bx * offsetVec.posZ >> 16) - (int) ((long) offsetVec.posX * bz >> 16);
            int velBZ = (int) ((long) offsetVec.posX * by >> 16) - (int) ((long) bx * offsetVec.posY >> 16) + position.posZ;

            SceneNode rel = contact.focus;
            rel.posX = velAX - (position.posX + ((int) ((long) bz * offsetVec.posY >> 16) - (int) ((long) by * offsetVec.posZ >> 16)));
            rel.posY = velAY - (crossBY + position.posY);
            rel.posZ = velAZ - velBZ;
            SceneNode normal = contact.normal;
            contact.posY = (int) ((long) rel.posX * normal.posX >> 16) + (int) ((long) rel.posY * normal.posY >> 16) + (int) ((long) rel.posZ * normal.posZ >> 16);
            contact.cached = true;
        }
        return contact.posY > -tolerance;
    }

    /**
     * A body below constants.hookAmount stops, and a pin is also parked by setStanding.
     */
    private void updateActivity()
    {
        if (mode != 1)
        {
            if (active && isBelowGround())
                active = false;
            return;
        }
        if (active && isBelowGround())
        {
            active = false;
            setStanding(false, false);
        }
    }

    /**
     * Static kinds return 0 here and from getInvMass, so impulses never move them.
     */
    private int getInvInertia()
    {
        switch (mode)
        {
            case 2:
            case 3:
            case 6:
                return 0;

            default:
                return powerScale;
        }
    }

    private int getRestitution()
    {
        switch (mode)
        {
            case 2:
            case 3:
            case 6:
                return 1;

            default:
                return topSpeed;
        }
    }

    private int getFriction()
    {
        switch (mode)
        {
            case 2:
            case 3:
            case 6:
                return 1;

            default:
                return timeAccum;
        }
    }

    private int getInvMass()
    {
        switch (mode)
        {
            case 2:
            case 3:
            case 6:
                return 0;

            default:
                return baseLimit;
        }
    }

    private boolean isBelowGround()
    {
        return pos.posY < constants.hookAmount;
    }

    private void setActive(boolean state)
    {
        switch (mode)
        {
            case 2:
            case 3:
            case 6:
                break;

            default:
                active = state;
                break;
        }
    }

    /**
     * This snapshot packs pos, velocity, angularVel, rotation and active into fields whose names
     * do not match. speed, radius and targetSpeed hold pos; elapsed, decay and heading hold
     * velocity; maxAccel, minSpeed and baseSpeed hold angularVel. anchor holds rotation and
     * settled holds active. restoreMotion restores exactly these, so the two methods must change
     * together.
     */
    private void saveMotion()
    {
        speed = pos.posX;
        radius = pos.posY;
        targetSpeed = pos.posZ;
        elapsed = velocity.posX;
        decay = velocity.posY;
        heading = velocity.posZ;
        maxAccel = angularVel.posX;
        minSpeed = angularVel.posY;
        baseSpeed = angularVel.posZ;
        anchor.copyFrom(rotation);
        settled = active;
    }

    /**
     * Launches the ball from its current spot toward x = aim · 69075 >> 16 at z -393216 (-6.0).
     * Speed is 5.0 plus power · 316801: power = 65536 gives 644481. spinSpeed is
     * (1.0 + 2 · power) · spin · 20.0 about leftSpinAxis when spin is below constants.tick, otherwise
     * about rightSpinAxis; power = 0 and spin = 32768 give 655360.
     */
    public final void throwBall(int startPosition, int power, int aim, int spin)
    {
        SceneNode start = new SceneNode(ball.pos, 6);
        SceneNode target = new SceneNode((int) ((long) aim * 69075 >> 16), 0, -393216, 6);
        SceneNode diff = GameState.newVector(target.posX - start.posX, target.posY - start.posY, target.posZ - start.posZ);
        SceneNode dir;
        if (GameState.vectorPoolTop >= 0)
        {
            dir = GameState.vectorPool[GameState.vectorPoolTop--];
            dir.copyFrom(diff);
        } else
        {
            dir = new SceneNode(diff, 6);
        }
        dir.normalize(16);
        SceneNode unit = new SceneNode(dir, 6);
        SceneNode scaled = unit.scaledBy((int) ((long) 316801 * power >> 16) + 327680, 16);
        SceneNode launch = new SceneNode(scaled, 6);
        int spinSpeed = (int) ((long) (int) ((long) ((int) ((long) power * 131072 >> 16) + 65536) * spin >> 16) * 1310720 >> 16);
        SceneNode spinVec = new SceneNode(6);
        if (spin < constants.tick)
            spinVec.copyFrom(leftSpinAxis.scaledBy(spinSpeed, 16));
        else
            spinVec.copyFrom(rightSpinAxis.scaledBy(spinSpeed, 16));
        ball.pos.copyFrom(start);
        ball.velocity.copyFrom(launch);
        ball.angularVel.copyFrom(spinVec);
        ball.active = true;
    }

    /**
     * Only mode 5 builds a world; any other mode returns with just mode set.
     */
    public Player(int modeId)
    {
        mode = (byte) modeId;
        if (modeId != 5)
            return;
        initScratch(524, 7864, 66, 30, 111411, 32768, 5899);
        pins = new Player[10];
        pinsHitStepCap = 262;
        ballBoxRestitution = 45875;
        ballPinRestitution = 45875;
        ballWallRestitution = 655;
        pinPinRestitution = 45220;
        powerScale = 36045;
        pinWallRestitution = 36045;
        ballBackRestitution = 655;
        pinBackRestitution = 26214;
        floorY = 32768;
        ballPinFriction = 3277;
        standingPinLaneFriction = 19661;
        turnRate = 11796;
        pinWallFriction = 7864;
        pinBackFriction = 7864;
        baseLimit = 1311;
        dryFriction = 29491;
        lowY = 9830;
        bounce = 9830;
        leftSpinAxis = new SceneNode(16712, -11403, -62325, 6);
        rightSpinAxis = new SceneNode(-16712, -11403, -62325, 6);
        drag = 10271;
        constants = new GameState(40);
        probe = new GameState(48);
        targetX = 0;
        pointA = new SceneNode(6);
        pointB = new SceneNode(6);
        contactNormal = new SceneNode(6);
        stepForce = new SceneNode(6);
        stepTorque = new SceneNode(6);
        recorder = new GameState(50, this, 46);
        ball = new Player(5767, 1311, 476447, 1476, new SceneNode(34537, 7734, 0, 6), GameState.allocNode(), 1198522, constants, 7);
        SceneNode origin = new SceneNode(34537, 9568, -1198522, 6);
        SceneNode spot = new SceneNode(origin, 6);
        int rowStart = 0;
        int offsetX = 0;
        int offsetZ = 0;
        // Pins fill rows of 1, 2, 3 and 4. After pins 1, 3 and 6, the next row starts 9961
        // further left and 17302 further back, and within a row pins sit 19922 apart. Pin 2
        // lands at origin + (-9961, -17302) and pin 4 at (-19922, -34604). spot can be reused
        // because the constructor copies it.
        for (int number = 1; number <= 10; number++)
        {
            pins[number - 1] = new Player((short) number, 100270, 1303, spot, GameState.allocNode(), constants, 1);
            if (number == 1 || number == 3 || number == 6 || number == 10)
            {
                offsetX = rowStart -= 9961;
                offsetZ -= 17302;
            } else
                offsetX += 19922;
            spot.posX = origin.posX + offsetX;
            spot.posZ = origin.posZ + offsetZ;
        }

        SceneNode lift = new SceneNode(0, -7537, 0, 6);
        lane = new Player(lift.plus(new SceneNode(0, constants.hookAmount, -1255427, 6)),
                lift.plus(new SceneNode(69075, 7537, 299631, 6)), (byte) 2, 6);
        gutter = new Player(lift.plus(new SceneNode(-14811, constants.hookAmount, -1255427, 6)),
                lift.plus(new SceneNode(83886, 0, 299631, 6)), (byte) 4, 6);
        leftWall = new Player(-14811, (byte) 0, true, (byte) 8, 2);
        rightWall = new Player(83886, (byte) 0, false, (byte) 8, 2);
        backWall = new Player(-1305365, (byte) 2, true, (byte) 32, 2);
    }
}
