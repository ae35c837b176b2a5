// Stand-in for ShareSDK's QQ platform class (ShareSDK is not served): only its platform name.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
