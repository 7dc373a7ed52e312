package kd.fi.arapcommon.excecontrol;

/**
 * 事中监控服务：按编号注册在 ExecCtrlServiceFactory，由 ExecCtrlHelper.execCustomizeCtrlService 调用
 */
public interface IExecCtrlService<T> {

    <T> T execute(Object... param);
}
