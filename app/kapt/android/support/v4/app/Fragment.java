// Build-only: ARouter's route processor (1.5.2) looks this pre-AndroidX type up by name, as Jetifier would have
// rewritten it; it is seen by kapt alone and never compiled into the app.
package android.support.v4.app;

public class Fragment {
}
