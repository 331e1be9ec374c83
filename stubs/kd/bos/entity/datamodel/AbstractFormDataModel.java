// Stand-in for the host platform's class: the base of a form's data model; between beginInit and endInit
// values are set without change events.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    private boolean initializing;

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    protected boolean isInitializing() {
        return initializing;
    }
}
