/*
 * A named list of install-log records, as returned by the cloud and by the cache parser.
 */
package app.selberix;

import app.selberix.model.InstallInfo;

import java.util.ArrayList;

public class ScanResultList extends ArrayList<InstallInfo>
{

}
