/*
 * Groups enums that tie each name to the number or file name suffix given in its declaration,
 * which getValue returns.
 */
package com.talvovik.Constants;

public class Constants
{
	/**
	 * The codes have gaps, so ordinal() does not match getValue(); any code that is stored or
	 * compared must come from getValue().
	 */
	public enum PLUGIN_TYPE
	{
		NO_PLUGIN(0),
		CPANEL_PLUGIN(3),
		POSTGRESQL_PLUGIN(6),
		VMWARE_PLUGIN(12),
		HYPERV_BACKUP_PLUGIN(14),
		ADVANCED_MSSQL_PLUGIN(15),
		BMR_BACKUP_PLUGIN(16),
		BASIC_MYSQL_PLUGIN(17),
		AWS_PLUGIN(27),
		AZURE_PLUGIN(28),
		GSUITE_PLUGIN(47),
		O365_PLUGIN(67);

		private final int pluginType;

		PLUGIN_TYPE(int pluginType)
		{
			this.pluginType = pluginType;
		}

		public int getValue()
		{
			return pluginType;
		}
	}

	public enum FILE_EXTENTIONS
	{
		CHUNK_FILE_EXTENTION(".sgcf"),
		BLOCK_INFO_EXTENTION(".blkinfo"),
		TEMPORARY_BLOCK_INFO_EXTENTION("_temp.blkinfo"),
		FLAT_FILE_EXTENTION("_flatfile.txt"),
		DEL_BLK_FLAT_FILE_EXTENTION("_delblkflatfile.txt");

		private final String extention;

		FILE_EXTENTIONS(String extention)
		{
			this.extention = extention;
		}

		public String getValue()
		{
			return extention;
		}
	}

	/**
	 * getValue() runs from 1 to 4, one more than ordinal().
	 */
	public enum META_FILE_TYPE
	{
		BLOCK_INFO_FILE(1),
		TEMP_BLK_INFO_FILE(2),
		DB_FLAT_FILE(3),
		DELETE_BLK_FLAT_FILE(4);

		private final int metaFileType;

		META_FILE_TYPE(int metaFileType)
		{
			this.metaFileType = metaFileType;
		}

		public int getValue()
		{
			return metaFileType;
		}
	}
}
