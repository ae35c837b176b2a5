// Stand-in for MagicIndicator's indicator interface (see CommonNavigator.java).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerIndicator {
    void onPageSelected(int position, int count);
}
