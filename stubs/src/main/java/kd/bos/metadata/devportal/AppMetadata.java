/* Stand-in for the hosting platform: an app's design: its menus and function packets. */
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private List<AppMenuElement> appMenus = new ArrayList<>();
    private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The app (bos_devportal_bizapp) this design belongs to: the same id. */
    @JSONField(serialize = false)
    public String getBizappId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    public void setAppMenus(List<AppMenuElement> appMenus) {
        this.appMenus = appMenus;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public void setAppFunctionPackets(List<AppFunctionPacketElement> appFunctionPackets) {
        this.appFunctionPackets = appFunctionPackets;
    }

    /** The menus by id. */
    @JSONField(serialize = false)
    public Map<String, AppMenuElement> getMapMenus() {
        Map<String, AppMenuElement> map = new LinkedHashMap<>();
        appMenus.forEach(m -> map.put(m.getId(), m));
        return map;
    }

    private AppElement appElement;

    /** The app record this design belongs to; null for a design without one. */
    public AppElement getAppElement() {
        return appElement;
    }

    public void setAppElement(AppElement appElement) {
        this.appElement = appElement;
    }
}
