/*
 * Index statements the export service runs before exporting, so per-route point lookups filtered
 * on routeid can use an index.
 */
package fi.dorvolix.silvalogis.migration.database;

public class DatabaseIndexes {
  public static final String[] statements = {
      "CREATE INDEX index_migration_routeid ON routepoints (routeid)"
  };
}
