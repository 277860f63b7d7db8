package cn.draritro.sdk.api;

/**
 * 启动动画回调
 */
public interface AnimationCallBack {
}
