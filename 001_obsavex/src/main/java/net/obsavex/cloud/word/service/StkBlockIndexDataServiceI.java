/*
 * Declares the StkBlockIndexData service: a default lookup by index code, a lookup narrowed by
 * block and date, and a batch save of a list.
 */
package net.obsavex.cloud.word.service;

import java.sql.Date;
import java.util.List;

import net.obsavex.cloud.word.model.xdb.StkBlockIndexData;

public interface StkBlockIndexDataServiceI extends BaseServiceI<StkBlockIndexData> {
  StkBlockIndexData findDefault(String indexCode);

  /**
   * Takes a java.sql.Date, so a caller holding a java.util.Date must convert it first.
   */
  StkBlockIndexData find(String indexCode, String blockId, Date date);

  void saveBlockIndexData(List<StkBlockIndexData> indexDataList);
}
