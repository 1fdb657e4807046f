/*
 * execute stores the context before calling doExecute, so subclasses read it through
 * getMfgFeeContext. An instance keeps the last context it was given.
 */
package kd.macc.cad.mservice.mfgfee;

/**
 * @desc : 制造费用归集动作基类，平台传入上下文后执行
 */
public abstract class AbstractMfgFeeAction {

	private MfgFeeContext mfgFeeContext;

	public void execute(MfgFeeContext mfgFeeContext) {
		this.mfgFeeContext = mfgFeeContext;
		doExecute();
	}

	protected abstract void doExecute();

	protected MfgFeeContext getMfgFeeContext() {
		return mfgFeeContext;
	}
}
