// Stand-in for the host platform's enum: the types of a chart field, as the numbers the chart engine takes.
package kd.bos.entity.qing;

public enum QingFieldType {

    String(0),
    Number(1);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
