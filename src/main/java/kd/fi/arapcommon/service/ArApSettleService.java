package kd.fi.arapcommon.service;

/**
 * 应收应付结算服务
 */
public class ArApSettleService extends AbstractSettleTemplate {
}
