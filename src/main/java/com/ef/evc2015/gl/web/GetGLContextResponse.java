/*
 * Holds the class context returned for a student: course details in StudentCourse, the coupon
 * count, recording and bilingual-scheduling flags, and an error code.
 */
package com.ef.evc2015.gl.web;

import android.support.annotation.Keep;

@Keep
public class GetGLContextResponse {
    public StudentCourse studentCourse;
    public int errorCode;
    public int couponLeft;
    public boolean enableGLRecord;
    public boolean defaultGLRecordOption;
    public boolean hasBilingualScheduleTips;
    public boolean isDefaultBilingual;
    public String bilingualScheduleTips;
    public int preOpenClassThreshold;

    /**
     * A count of -1 also counts as having coupons, so couponLeft 3 or -1 gives true, while 0 or -2
     * gives false.
     */
    public boolean hasCoupon() {
        return couponLeft > 0 || couponLeft == -1;
    }

    public boolean hasUnlimitedCoupon() {
        return couponLeft == -1;
    }

    @Keep
    public static class StudentCourse {
        public int studentCourseId;
        public String schoolVersion;
        public int courseId;
        public String academicLevel;
        public int courseUnitId;
    }
}
