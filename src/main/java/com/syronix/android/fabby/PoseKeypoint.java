package com.syronix.android.fabby;

/**
 * The enum Pose keypoint.
 */
public enum PoseKeypoint {
    /**
     * Nose x pose keypoint.
     */
    Nose_X(1),
    /**
     * Nose y pose keypoint.
     */
    Nose_Y(2),
    /**
     * Neck x pose keypoint.
     */
    Neck_X(3),
    /**
     * Neck y pose keypoint.
     */
    Neck_Y(4),
    /**
     * R sho x pose keypoint.
     */
    R_Sho_X(5),
    /**
     * R sho y pose keypoint.
     */
    R_Sho_Y(6),
    /**
     * R elb x pose keypoint.
     */
    R_Elb_X(7),
    /**
     * R elb y pose keypoint.
     */
    R_Elb_Y(8),
    /**
     * R wr x pose keypoint.
     */
    R_Wr_X(9),
    /**
     * R wr y pose keypoint.
     */
    R_Wr_Y(10),
    /**
     * L sho x pose keypoint.
     */
    L_Sho_X(11),
    /**
     * L sho y pose keypoint.
     */
    L_Sho_Y(12),
    /**
     * L elb x pose keypoint.
     */
    L_Elb_X(13),
    /**
     * L elb y pose keypoint.
     */
    L_Elb_Y(14),
    /**
     * L wr x pose keypoint.
     */
    L_Wr_X(15),
    /**
     * L wr y pose keypoint.
     */
    L_Wr_Y(16),
    /**
     * R hip x pose keypoint.
     */
    R_Hip_X(17),
    /**
     * R hip y pose keypoint.
     */
    R_Hip_Y(18),
    /**
     * R knee x pose keypoint.
     */
    R_Knee_X(19),
    /**
     * R knee y pose keypoint.
     */
    R_Knee_Y(20),
    /**
     * R ank x pose keypoint.
     */
    R_Ank_X(21),
    /**
     * R ank y pose keypoint.
     */
    R_Ank_Y(22),
    /**
     * L hip x pose keypoint.
     */
    L_Hip_X(23),
    /**
     * L hip y pose keypoint.
     */
    L_Hip_Y(24),
    /**
     * L knee x pose keypoint.
     */
    L_Knee_X(25),
    /**
     * L knee y pose keypoint.
     */
    L_Knee_Y(26),
    /**
     * L ank x pose keypoint.
     */
    L_Ank_X(27),
    /**
     * L ank y pose keypoint.
     */
    L_Ank_Y(28),
    /**
     * R eye x pose keypoint.
     */
    R_Eye_X(29),
    /**
     * R eye y pose keypoint.
     */
    R_Eye_Y(30),
    /**
     * L eye x pose keypoint.
     */
    L_Eye_X(31),
    /**
     * L eye y pose keypoint.
     */
    L_Eye_Y(32),
    /**
     * R ear x pose keypoint.
     */
    R_Ear_X(33),
    /**
     * R ear y pose keypoint.
     */
    R_Ear_Y(34),
    /**
     * L ear x pose keypoint.
     */
    L_Ear_X(35),
    /**
     * L ear y pose keypoint.
     */
    L_Ear_Y(36);

    /**
     * Indexes run 1 to 36 in X, Y pairs, so each keypoint's X value is odd and its Y value is the
     * even number after it.
     */
    private int index;

    /**
     * The index is one-based. Nose_X is 1, not 0, so code reading a zero-based array at this index
     * must subtract one.
     */
    private PoseKeypoint(int index) {
        this.index = index;
    }

    /**
     * Gets index.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}
