// Stand-in for MagicIndicator's navigator interface (see MagicIndicator.java).
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onPageSelected(int position);
}
