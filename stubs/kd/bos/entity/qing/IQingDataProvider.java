// Stand-in for the host platform's interface: a chart form's plug-in that hands the chart engine its data.
package kd.bos.entity.qing;

public interface IQingDataProvider {

    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);
}
