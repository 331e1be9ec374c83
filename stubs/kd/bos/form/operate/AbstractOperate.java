// Stand-in for the host platform's class: the base of the operations run on a form.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    public abstract String getOperateKey();
}
