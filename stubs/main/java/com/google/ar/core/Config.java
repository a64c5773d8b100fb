/* Stand-in for ARCore (com.google.ar.core), which is not served here: own code with only what this
 * app calls, not the real thing. Its camera is fed through CameraFeed. */
package com.google.ar.core;

/** Holds the settings; the stand-in's camera ignores them. */
public class Config {
    public enum FocusMode { AUTO }
    public enum UpdateMode { LATEST_CAMERA_IMAGE }
    public enum PlaneFindingMode { DISABLED }
    public enum LightEstimationMode { DISABLED }

    private FocusMode focusMode;
    private UpdateMode updateMode;
    private PlaneFindingMode planeFindingMode;
    private LightEstimationMode lightEstimationMode;

    public Config(Session session) { }

    public FocusMode getFocusMode() { return focusMode; }
    public void setFocusMode(FocusMode m) { focusMode = m; }
    public UpdateMode getUpdateMode() { return updateMode; }
    public void setUpdateMode(UpdateMode m) { updateMode = m; }
    public PlaneFindingMode getPlaneFindingMode() { return planeFindingMode; }
    public void setPlaneFindingMode(PlaneFindingMode m) { planeFindingMode = m; }
    public LightEstimationMode getLightEstimationMode() { return lightEstimationMode; }
    public void setLightEstimationMode(LightEstimationMode m) { lightEstimationMode = m; }
}
