/*
 * Turns XML elements into a grid of strings, one row per element and one column per chosen child
 * name. mapColumns reads only the first element's children, fills columnIndex and returns a
 * per-position include flag; each row then copies the text of children at flagged positions, left
 * to right, into its next free cell. With no elements, columnIndex and cells stay null and the
 * count getters report zero.
 */
package app.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlTable
{

  private Map<String, Integer> columnIndex = null;
  private String[][] cells = null;

  public XmlTable(final NodeList nList, final Collection<String> columns)
  {
    int rowCount = nList.getLength();
    boolean[] colIncludeFlags = null;
    if (rowCount > 0)
    {
      colIncludeFlags = mapColumns(nList.item(0).getChildNodes(), columns);
    }

    // Null only when there are no rows, in which case the loop below never reads the null flags.
    if (columnIndex != null)
    {
      cells = new String[rowCount][columnIndex.size()];
    }

    for (int i = 0; i < nList.getLength(); i++)
    {
      Node n = nList.item(i);
      NodeList childNodeList = n.getChildNodes();

      int valCount = 0;
      // Rows are matched by child position, not name: with first-row children a, b, c and columns
      // {a, c}, flags are [true, false, true], so each row's first and third children fill cells 0
      // and 1, and children past the first row's count are ignored.
      for (int j = 0; j < childNodeList.getLength() && j < colIncludeFlags.length; j++)
      {
        if (colIncludeFlags[j] && valCount < cells[i].length)
        {
          cells[i][valCount++] = childNodeList.item(j).getTextContent();
        }
      }
    }
  }

  public XmlTable(final Collection<String> columns, int rowCount, final Node nSampleEntry)
  {
    boolean[] colIncludeFlags = null;
    if (rowCount > 0)
    {
      // Only the layout is built; every cell stays null.
      colIncludeFlags = mapColumns(nSampleEntry.getChildNodes(), columns);
    }

    if (columnIndex != null)
    {
      cells = new String[rowCount][columnIndex.size()];
    }

  }
  
  public XmlTable(final NodeList nList, final Collection<String> columns, String entryNodeIdentifier)
  {
    XPathFactory xPathfactory = XPathFactory.newInstance();
    XPath xpath = xPathfactory.newXPath();    
    NodeList nl = null;
    
    try
    {
      // The // path selects every descendant element with this name, evaluated with nList as
      // context; any compile or evaluation failure leaves the table empty.
      XPathExpression expr = xpath.compile(String.format("//%s", entryNodeIdentifier));
      nl = (NodeList) expr.evaluate(nList, XPathConstants.NODESET);
    }
    catch (Exception ex)
    {
      return;
    }    
    
    int rowCount = nl.getLength();
    boolean[] colIncludeFlags = null;
    if (rowCount > 0)
    {
      colIncludeFlags = mapColumns(nl.item(0).getChildNodes(), columns);
    }

    if (columnIndex != null)
    {
      cells = new String[rowCount][columnIndex.size()];
    }

    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      NodeList childNodeList = n.getChildNodes();

      int valCount = 0;
      for (int j = 0; j < childNodeList.getLength() && j < colIncludeFlags.length; j++)
      {
        if (colIncludeFlags[j] && valCount < cells[i].length)
        {
          cells[i][valCount++] = childNodeList.item(j).getTextContent();
        }
      }
    }
  }  
  


  public int getColumnCount()
  {
    if (columnIndex != null)
    {
      return columnIndex.size();
    }
    else
    {
      return 0;
    }
  }

  public int getRowCount()
  {
    if (cells != null)
    {
      return cells.length;
    }
    else
    {
      return 0;
    }
  }

  public String[] getColumnNames()
  {
    if (columnIndex != null)
    {
      String[] columns = new String[columnIndex.size()];
      for (String s : columnIndex.keySet())
      {
        columns[columnIndex.get(s)] = s;
      }
      return columns;
    }
    else
    {
      return new String[0];
    }
  }

  public Iterator<String> columnNameIterator()
  {
    return Arrays.asList(getColumnNames()).iterator();
  }

  public String[] getColumn(String colName)
  {
    int colIndex = indexOfColumn(colName);
    int rowCount = getRowCount();
    String[] values = new String[rowCount];
    for (int i = 0; i < rowCount; i++)
    {
      // An unknown name gives index -1, which throws here when there is at least one row.
      values[i] = cells[i][colIndex];
    }
    return values;
  }

  public Iterator<String[]> rowIterator()
  {
    if (cells == null)
    {
      return Collections.EMPTY_LIST.iterator();
    }
    else
    {
      // The iterator hands out the internal row arrays, so writes to them change the table.
      return Arrays.asList(cells).iterator();
    }
  }

  public String getCell(int row, int col)
  {
    return cells[row][col];
  }

  public boolean hasColumn(String name)
  {
    return columnIndex.get(name) != null;
  }

  public int indexOfColumn(String name)
  {
    Integer i = columnIndex.get(name);
    if (i == null)
    {
      return -1;
    }
    else
    {
      return i;
    }
  }

  public String getCellByName(int row, String colName)
  {
    Integer col = columnIndex.get(colName);
    if (col != null)
    {
      return cells[row][col];
    }
    return null;
  }

  /**
   * 
   * @param nList
   * @param columns
   * @return boolean array of all columns in this node, true if this column will
   * be included
   */
  private boolean[] mapColumns(NodeList nList, Collection<String> columns)
  {
    columnIndex = new HashMap<String, Integer>();
    boolean[] include = new boolean[nList.getLength()];

    for (int i = 0; i < nList.getLength(); i++)
    {
      String name = nList.item(i).getNodeName();
      if (columns != null)
      {
        if (columns.contains(name))
        {
          // Each matching name gets the next position in the order it appears among the sample's
          // children.
          columnIndex.put(name, columnIndex.size());
          include[i] = true;
        }
        else
        {
          include[i] = false;
        }
      }
      else if (!columnIndex.containsKey(name))
      {
        // With no column list, each distinct node name becomes a column, whitespace text nodes
        // included under their node name, and only its first occurrence is flagged.
        columnIndex.put(name, columnIndex.size());
        include[i] = true;
      }
    }

    if (columns != null)
    {
      // Requested names absent from the sample are appended after the found ones; e.g. columns {a,
      // z} with children a, b give a at 0 and z at 1, whose cells stay null.
      for (String col : columns)
      {
        if (!columnIndex.containsKey(col))
        {
          columnIndex.put(col, columnIndex.size());
        }
      }
    }

    return include;
  }

}
