/*
 * Holds one identity's tokens and its farm records keyed by farm id, and picks a transfer client
 * for a farm. query looks up the farm's transporters and chooses one of them. With no file size it
 * picks one at random. With a size it takes the first transporter that has a rule whose megabyte
 * range covers the file.
 */
package com.fenvitor.infra.api.support;

import com.fenvitor.transport.DefaultClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class IdentityInformation {
    private static final Logger log = LoggerFactory.getLogger(IdentityInformation.class);
    private String authToken;
    private String JWTToken;
    /**
     * Keyed by each farm's own id, so adding a farm with an id already present replaces the
     * earlier record.
     */
    private Map<Integer, FarmInformation> farmMap = new HashMap<>();

    public boolean contains(Integer farmID) {
        return farmMap.containsKey(farmID);
    }

    public void add(FarmInformation farmInformation) {
        farmMap.put(farmInformation.getId(), farmInformation);
    }

    /**
     * 查询传输客户端
     *
     * @param farmID   farm的ID
     * @param fileSize 文件大小（单位：B）
     * @return 传输客户端
     */
    public DefaultClient query(Integer farmID, Long fileSize) {
        FarmInformation farmInformation = farmMap.get(farmID);
        List<TransporterInformation> transporterList = farmInformation.getTransporterList();
        // 为空，则报错
        if (CollectionUtils.isEmpty(transporterList)) {
            log.error("query DefaultClient failure, no transporter");
            return null;
        }
        // 若没有指定文件大小，随机分配一个传输器
        if (fileSize == null) {
            int size = transporterList.size();
            // Math.random() lies in [0,1), so the index runs from 0 to size-1; with 3
            // transporters, 0.7 gives index 2.
            int index = (int) (Math.random() * size);
            return transporterList.get(index).getDefaultClient();
        }
        // 若指定了文件大小，则需要根据文件大小分配传输器
        try {
            // 转换文件大小单位：B -> MB
            long MB = fileSize / 1024 / 1024;
            // Transporters and their rules are checked in list order. The first rule whose
            // inclusive min–max range holds the size wins, even if a later rule also fits.
            for (TransporterInformation transporterInformation : transporterList) {
                for (TransporterRule transporterRule : transporterInformation.getRuleList()) {
                    if (transporterRule.getFileMinSize() <= MB && MB <= transporterRule.getFileMaxSize()) {
                        return transporterInformation.getDefaultClient();
                    }
                }
            }
            log.error("query DefaultClient failure, no transporter adapt fileSize：{}Byte", fileSize);
            return null;
        } catch (Exception e) {
            // 出现意外异常，返回列表首个
            log.error("query DefaultClient error by fileSize：{}Byte", fileSize);
            // Falls back to the first transporter when the rule scan throws, such as on a null
            // rule list.
            return transporterList.get(0).getDefaultClient();
        }
    }
}
