/*
 * Sorts PackageViewElement rows in a JFace viewer by one chosen column, in either direction.
 * setColumn picks the column and flips the direction when the same column is chosen again. compare
 * then uses the chosen index to select which property of the two elements to compare, and negates
 * the result when the direction is descending. getDirection turns the stored direction into an SWT
 * direction constant.
 */
package com.ca.endevor.ui.views.sorting;

import com.ca.endevor.model.PackageViewElement;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Class used to provide comparison for sorting of package elements in the list
 * or grid
 * 
 */
public class PackageViewComparator extends ViewerComparator
{
  /**
   * Column number for compare. The branches in compare cover 1 through 50, so the initial 0 or any
   * value outside that range makes every pair compare as equal.
   */
  private int propertyIndex;
  /**
   * Directions are stored as 1 (descending) or 0 (ascending), so that 1 - direction switches
   * between the two.
   */
  private static final int DESCENDING = 1;
  private int direction = DESCENDING;

  public PackageViewComparator()
  {
    this.propertyIndex = 0;
    direction = DESCENDING;
  }

  public final int getDirection()
  {
    // Descending maps to SWT.DOWN. The other stored value, 0, maps to SWT.UP.
    return this.direction == DESCENDING ? SWT.DOWN : SWT.UP;
  }

  public final void setColumn(int column)
  {
    // Choosing column 3 twice gives descending and then ascending, because 1 - 1 = 0. A third call
    // gives descending again. Calling setColumn(0) right after construction also toggles, because
    // propertyIndex starts at 0.
    if (column == this.propertyIndex)
    {
      // Same column as last sort; toggle the direction
      direction = 1 - direction;
    }
    else
    {
      // New column; start with a descending sort
      this.propertyIndex = column;
      // Any change of column resets the direction to descending, whatever the previous column's
      // direction was.
      direction = DESCENDING;
    }
  }

  /**
   * Both arguments must be PackageViewElement instances, or the casts throw ClassCastException.
   * Each branch uses the property's own compareTo, so its natural ascending order applies before
   * the direction is taken into account. Note lists are compared through their toString text.
   */
  public final int compare(Viewer viewer, Object e1, Object e2)
  {
    PackageViewElement p1 = (PackageViewElement) e1;
    PackageViewElement p2 = (PackageViewElement) e2;
    int rc = 0;
    
    // The value of index is post-incremented in each condition that fails. The nth branch
    // therefore tests propertyIndex == n, e.g. the third test sees index 3 and compares
    // descriptions. Inserting or removing a branch renumbers every column after it, so the column
    // numbers passed to setColumn must be changed to match.
    int index = 1; // incrementing column index
      
    // When no branch matches, rc stays 0. Negating 0 still gives 0, so such a column has no effect
    // on the order.
    if(propertyIndex == index++) // 1
    	rc = p1.getPkgId().compareTo(p2.getPkgId());
    else if(propertyIndex == index++) // 2 
    	rc = p1.getSiteId().compareTo(p2.getSiteId());
    else if(propertyIndex == index++) // 3
        rc = p1.getDescription().compareTo(p2.getDescription());
    else if(propertyIndex == index++) // 4
    	rc = p1.getPkgType().compareTo(p2.getPkgType());
    else if(propertyIndex == index++) // 5
        rc = p1.getShrOpt().compareTo(p2.getShrOpt());
    else if(propertyIndex == index++) // 6
    	rc = p1.getBackoutFlag().compareTo(p2.getBackoutFlag());
    else if (propertyIndex == index++) // 7
      rc = p1.getWindowStartDate().compareTo(p2.getWindowStartDate());
    else if (propertyIndex == index++) // 8
      rc = p1.getWindowEndDate().compareTo(p2.getWindowEndDate());
    else if (propertyIndex == index++) // 9
      rc = p1.getStatus().compareTo(p2.getStatus());
    else if (propertyIndex == index++) // 10
      rc = p1.getCreateDate().compareTo(p2.getCreateDate());
    else if (propertyIndex == index++) // 11
      rc = p1.getCreateUsrid().compareTo(p2.getCreateUsrid());
    else if (propertyIndex == index++) // 12
      rc = p1.getUpdtDate().compareTo(p2.getUpdtDate());
    else if (propertyIndex == index++) // 13
      rc = p1.getUpdtUsrid().compareTo(p2.getUpdtUsrid());
    else if (propertyIndex == index++) // 14
      rc = p1.getSclDate().compareTo(p2.getSclDate());
    else if (propertyIndex == index++) // 15
      rc = p1.getSclUsrid().compareTo(p2.getSclUsrid());
    else if (propertyIndex == index++) // 16
      rc = p1.getCorrRcdExist().compareTo(p2.getCorrRcdExist());
    else if (propertyIndex == index++) // 17
      rc = p1.getEnterpriseCorr().compareTo(p2.getEnterpriseCorr());
    else if (propertyIndex == index++) // 18
      rc = p1.getNumberCorr().compareTo(p2.getNumberCorr());
    else if (propertyIndex == index++) // 19
      rc = p1.getCastRcdExist().compareTo(p2.getCastRcdExist());
    else if (propertyIndex == index++) // 20
      rc = p1.getCastDate().compareTo(p2.getCastDate());
    else if (propertyIndex == index++) // 21
      rc = p1.getCastUsrid().compareTo(p2.getCastUsrid());
    else if (propertyIndex == index++) // 22
      rc = p1.getApprGrpExists().compareTo(p2.getApprGrpExists());
    else if (propertyIndex == index++) // 23
      rc = p1.getApprDate().compareTo(p2.getApprDate());
    else if (propertyIndex == index++) // 24
      rc = p1.getExecBeginDate().compareTo(p2.getExecBeginDate());
    else if (propertyIndex == index++) // 25
      rc = p1.getExecEndDate().compareTo(p2.getExecEndDate());
    else if (propertyIndex == index++) // 26
      rc = p1.getExecUsrid().compareTo(p2.getExecUsrid());
    else if (propertyIndex == index++) // 27
      rc = p1.getExecRc().compareTo(p2.getExecRc());
    else if (propertyIndex == index++) // 28
      rc = p1.getAbnormalTerm().compareTo(p2.getAbnormalTerm());
    else if (propertyIndex == index++) // 29
      rc = p1.getBackoutRcdExist().compareTo(p2.getBackoutRcdExist());
    else if (propertyIndex == index++) // 30
      rc = p1.getPkgBackedOut().compareTo(p2.getPkgBackedOut());
    else if (propertyIndex == index++) // 31
      rc = p1.getPkgBackinBackoutBegun().compareTo(p2.getPkgBackinBackoutBegun());
    else if (propertyIndex == index++) // 32
      rc = p1.getPkgBackoutStatus().compareTo(p2.getPkgBackoutStatus());
    else if (propertyIndex == index++) // 33
      rc = p1.getBackoutDate().compareTo(p2.getBackoutDate());
    else if (propertyIndex == index++) // 34
      rc = p1.getBackoutUsrid().compareTo(p2.getBackoutUsrid());
    else if (propertyIndex == index++) // 35
      rc = p1.getBackinDate().compareTo(p2.getBackinDate());
    else if (propertyIndex == index++) // 36
      rc = p1.getBackinUsrid().compareTo(p2.getBackinUsrid());
    else if (propertyIndex == index++) // 37
      rc = p1.getCommitDate().compareTo(p2.getCommitDate());
    else if (propertyIndex == index++) // 38
      rc = p1.getCommitUsrid().compareTo(p2.getCommitUsrid());
    else if (propertyIndex == index++) // 39
      rc = p1.getExternalSaf().compareTo(p2.getExternalSaf());
    else if (propertyIndex == index++) // 40
      rc = p1.getNotesList().toString().compareTo(p2.getNotesList().toString());
    else if (propertyIndex == index++) // 41
      rc = p1.getCvalOpt().compareTo(p2.getCvalOpt());
    else if (propertyIndex == index++) // 42
      rc = p1.getPromPkg().compareTo(p2.getPromPkg());
    else if (propertyIndex == index++) // 43
      rc = p1.getPromRcdExist().compareTo(p2.getPromRcdExist());
    else if (propertyIndex == index++) // 44
      rc = p1.getIntPkgId().compareTo(p2.getIntPkgId());
    else if (propertyIndex == index++) // 45
      rc = p1.getPkgVersion().compareTo(p2.getPkgVersion());
    else if (propertyIndex == index++) // 46
      rc = p1.getPromPrevPkgid().compareTo(p2.getPromPrevPkgid());
    else if (propertyIndex == index++) // 47
      rc = p1.getPromTgtEnv().compareTo(p2.getPromTgtEnv());
    else if (propertyIndex == index++) // 48
      rc = p1.getPromTgtStgid().compareTo(p2.getPromTgtStgid());
    else if (propertyIndex == index++) // 49
      rc = p1.getCa7SchdDate().compareTo(p2.getCa7SchdDate());
    else if (propertyIndex == index++) // 50
      rc = p1.getChgOrdCorr().compareTo(p2.getChgOrdCorr());
    
    // The ascending result is negated for descending order. For example, if p1's package id is "A"
    // and p2's is "B", compareTo gives a negative value. The negated value is positive, so "B"
    // sorts before "A".
    if (direction == DESCENDING)
    {
      rc = -rc;
    }
    return rc;
  }

}
