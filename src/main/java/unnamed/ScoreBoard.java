package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps a per-application high-score table in an RMS record store named after AppInfo.name with
 * "-Score" appended. Each entry is a text line of comma-separated key:value fields (group, name,
 * score, extra1, extra2, date, timestamp), encoded with AppInfo.encode and prefixed by an
 * 8-character id. submitScore reads and deletes the matching records, adds the new entry, sorts,
 * trims to keepCount and writes the survivors back. checkScore reads without deleting, and
 * initChart splits a Sprite's width into per-group columns. setup must run before initChart so the
 * chart has a painter.
 */
public final class ScoreBoard {

	public static boolean ready = false;
	
	/**
	 * Maximum number of stored entries; initChart also uses it to round the chart height.
	 */
	private static int keepCount = 5;
	/**
	 * True means higher scores rank first; setup always sets it to true.
	 */
	private static boolean descending = true;

	private static ScoreSession chartPainter = null;


	public static void setup( int count )
	{
		descending = true;
		keepCount 	= count;
		if ( chartPainter == null )
			chartPainter = new ScoreSession();
		ready = true;
	}

	/**
	* Adds a new score to the score board.
	*/
	public static void submitScore( String name, int score, 
		final String extraS1, final String extraS2 )
	{
		RecordStore store 	= null;
		// An empty group makes readRecords accept every record, whatever its group.
		String group		= "";
		// 附加字段总是写为空
		final String extra1 = null;
		final String extra2 = null;
		
		String storename = getStoreName();
		
		NamedMemoryBlock scores = 
			new NamedMemoryBlock( 10, 50, "ScoreBoard.scores" );
		
		// 写入分数记录
		try {
			// Opens the store, creating it if absent, with private access and write permission.
			store = RecordStore.openRecordStore( storename, true, 
					RecordStore.AUTHMODE_PRIVATE, true );

			// 读取所有记录
			readRecords( store, 
					group, // 读取的集合名称
					scores, // 读取到的数据目标容器 
					true ); // 删除读出的记录 
			
			// 集合名称不能为空
			group = group != null ? group : "";
			
			
			// 申请一个条目记录; 并填充集合和名字
			final LocalizedText entry = LocalizedText.of( "group:");
			// The entry text becomes
			// "group:,name:N,score:S,extra1:,extra2:,date:...,timestamp:...", which getField
			// parses back.
			entry.append( group );			
			entry.append( ",name:");
			entry.append( name );
			
			entry.append( ",score:" );
			entry.appendInt( score );
			
			entry.append( ",extra1:" );
			entry.append( extra1 != null ? extra1 : "" );
			entry.append( ",extra2:" );
			entry.append( extra2 != null ? extra2 : "" );
			
			Calendar calendar = Calendar.getInstance( 
					TimeZone.getDefault() );
			
			// 日期
			entry.append( ",date:" );
			final LocalizedText dateText = LocalizedText.obtain();
			int year 	= calendar.get( Calendar.YEAR );
			// Calendar.MONTH counts from 0, so March gives 2 and is written as "03".
			int month	= calendar.get( Calendar.MONTH ) + 1;
			int day 	= calendar.get( Calendar.DAY_OF_MONTH );
			if ( year < 10 )
				dateText.append( "0" );
			dateText.append( String.valueOf( year ) );
			dateText.append( "/" );
			if ( month < 10 )
				dateText.append( "0" );
			dateText.append( String.valueOf( month ) );
			dateText.append( "/" );
			if ( day < 10 )
				dateText.append( "0" );
			dateText.append( String.valueOf( day ) );
			entry.append( dateText );
			dateText.release();
			
			// 时间 ( 时间使用12小时制 )
			entry.append( ",timestamp:" );
			
			// Calendar.HOUR is the 12-hour field (0 to 11), so 1 PM is written as "01".
			int hours 	= calendar.get( Calendar.HOUR );
			int minutes = calendar.get( Calendar.MINUTE );
			int seconds = calendar.get( Calendar.SECOND );
			final LocalizedText timeText = LocalizedText.obtain();
			if ( hours < 10 )
				timeText.append( "0" );
			timeText.append( String.valueOf( hours ) );
			timeText.append( ":" );
			if ( minutes < 10 )
				timeText.append( "0" );
			timeText.append( String.valueOf( minutes ) );
			timeText.append( ":" );
			if ( seconds < 10 )
				timeText.append( "0" );
			timeText.append( String.valueOf( seconds ) );
			entry.append( timeText );
			timeText.release();
			
			// 添加新的条目
			scores.add( entry );
			// 按 score 的大小对 records 进行排序
			sortEntries( scores );
			
			// 确保 scores 只保留 keepCount 个记录
			for ( int i = scores.count - 1; i >= keepCount; i -- )
			{
				((LocalizedText) scores.elementAt( i )).release();
				// Works from the end down to keepCount; with keepCount 5 and 6 entries, only index
				// 5 is released and removed.
				scores.removeAt( i );				
			}
			
			// 保存记录到记录存储
			final int keepTotal = scores.count;
			for ( int i = 0; i < keepTotal; i ++ )
			{
				final LocalizedText record = (LocalizedText)
						scores.elementAt( i );
				
				// 为 record 生成 ID
				String id = AppInfo.generateId( (int) System.currentTimeMillis() );
				// readRecords takes exactly the first 8 characters as the id, so the generated id
				// must be that long for records to decode.
				AppInfo.encode( record, id );
				
				// 在记录前插入 ID
				record.insert( id, 0 );
				
				// 保存记录到记录存储
				// 并释放记录
				final byte[] bytes = record.toBytes();
				store.addRecord( bytes, 0, bytes.length );
				// Every kept entry is released after it is written; the others were released
				// during trimming.
				record.release();
				
			}
			
			store.closeRecordStore();
			
			// 销毁排行榜
			scores.free();	
			
			// 分数更新
			ScoreBoard.dirty = true;
			return;

		} catch ( RecordStoreException e ) {
			e.printStackTrace();
		}
	}

	/**
	* Checks if the given score is a new high-score.
	*/
	public static boolean isHighScore( int score )
	{
		// An empty group compares the score against records from every group.
		return checkScore( score, "" );
	}
	
	private static boolean checkScore( int score, String group )
	{
		
		boolean highScore = false;

		NamedMemoryBlock scores = new NamedMemoryBlock( 10, 50, "ScoreBoard.scores" );

		RecordStore store 	= null;
		try {
			// 若无法打开记录存储; 则 score 为高分
			if ( ( store = RecordStore.openRecordStore( getStoreName(), false ) ) == null )
			{
				highScore = true;
				return true;
			}
			readRecords( store, group, scores, false );
			store.closeRecordStore();
			
			// 若记录条数不足, 则 score 为高分
			int count = scores.count;
			// While the table is not full, any score qualifies, so the records are just released.
			if ( count < keepCount )
			{
				highScore = true;
				for ( int i = 0; i < count; i ++ )
				{
					((LocalizedText) scores.elementAt( i )).release();
				}
			}
			else
			{
				// test the score against each recorded "score"
				for ( int i = 0; i < count; i ++ )
				{
					final LocalizedText record = (LocalizedText) scores.elementAt( i );

					// Once a match is found, the remaining records are only released, not parsed.
					if ( !highScore )
					{
						final LocalizedText scoreField = getField( record, "score" );
						int highest = scoreField.asInt();
						
						scoreField.release();

						// test the score
						if ( descending && score > highest ||
								!descending && score < highest )
						{
							highScore = true;
						}					
									
					}
					
					// release memory
					record.release();
				}		
			}

			// 销毁排行榜
			scores.free();
						
		} catch ( RecordStoreNotFoundException e ) {
			highScore = true;
			
		} catch ( RecordStoreException e ) {
			e.printStackTrace();
		}
		
		return highScore;
	}	

	private static void readRecords( RecordStore store, String group, NamedMemoryBlock scores, 
			boolean delete )
	{
		// group 集合不能为空
		if ( group == null )
			group = "";
		
		try {
			// No filter or comparator, and not kept updated, so deleting records while iterating
			// does not change this enumeration.
			RecordEnumeration enumer = 
				store.enumerateRecords( 
						null, // matcher
						null, // compares
						false ); // or keepUpdated
	
			while ( enumer.hasNextElement() )
			{
				// 读取出记录
				
				final int id = enumer.nextRecordId();
				final byte[] data = store.getRecord( id );
				final LocalizedText record = 
					LocalizedText.of( new String( data ) );		
				// Splits off the 8-character id, which AppInfo.decode needs to restore the
				// remaining text.
				LocalizedText idText = record.substring( 0, 8 );
				record.deleteLeading( 8 );
				
				AppInfo.decode( record, idText.toString() );
				idText.release();
				idText = null;
				
				// 读记录集合名字并检查所需的集合名称是否精确匹配
				final LocalizedText groupField
					= getField( record, "group" );
				
				// 设置 group 过滤条件; 确保读取的时候只获取指定
				// group name 的记录.
				boolean matches = false;
				// An empty group accepts every record; otherwise the group field must match
				// exactly.
				if ( group.length() == 0 /* 不需要过滤? */ ||
						groupField.contentEquals( group ) )
					matches = true;

				groupField.release();
				// 不匹配的记录
				if ( !matches )
				{
					// Records that don't match are released and never deleted, even when delete is
					// true.
					record.release();
					continue;
				}
				
				// 加入排行榜数据
				scores.add( record );
				
				// delete this record
				if ( delete )
					store.deleteRecord( id );				
			}
			enumer.destroy();
		
		} catch ( RecordStoreException e ) {
			e.printStackTrace();
		}
	}
	
	private static void sortEntries( NamedMemoryBlock scores )
	{
		// get entries as array
		final int count = scores.count;
		// Sorts the block's backing array in place, starting at its offset.
		Object[] sa = (Object[]) scores.getData();
		final int off = scores.getOffset();

		// sort entries
		for ( int s0 = 0; s0 < count; s0 ++ )
		{
			// Compares position s0 with every later entry and swaps when the later one ranks
			// higher, so s0 ends up holding the best remaining entry; equal scores are never
			// swapped.
			for ( int s1 = s0 + 1; s1 < count; s1 ++ )
			{
				// Score fields are parsed again on every comparison, so the cost grows with the
				// square of count.
				final LocalizedText g0 = getField( (LocalizedText) sa[ off + s0 ], "score" );
				final LocalizedText g1 = getField( (LocalizedText) sa[ off + s1 ], "score" );
				
				// get two scores to be compared
				int s0n = g0.asInt();
				int s1n = g1.asInt();
				
				g0.release();
				g1.release();
				
				// do swapping
				if ( descending && s0n < s1n || !descending && s0n > s1n )
				{
					Object tmp = sa[ off + s0 ];
					sa[ off + s0 ] = sa[ off + s1 ];
					sa[ off + s1 ] = tmp;
				}
			}
		}
	}
	
	/**
	 * Returns the text after "type:" up to the next comma. It matches the first occurrence of
	 * "type:" anywhere. If it is absent, indexOf gives -1 and the result starts at type.length().
	 */
	private static LocalizedText getField( final LocalizedText record, final String type )
	{
		if ( record == null )
			return null;
		
		// field: find the type
		LocalizedText field = record.substringFrom( 
				record.indexOf( type + ":" ) + 
						type.length() + 
						1 );
		
		// field: ignore comma
		int comma = field.indexOf( ',' );
		// For "120,extra1:,..." the comma is at 3, so length minus 3 characters are trimmed from
		// the end, leaving "120".
		if ( comma != -1 )
		{
			// field: cut by comma
			field.trimEnd( field.length() - comma );
		}
		
		return field;
	}

	private static String getStoreName()
	{
		final LocalizedText nameText = LocalizedText.of( AppInfo.name );
		nameText.append( "-Score" );
		String name = nameText.toString();
		nameText.release();
		return name;
	}
	
	//////////////////////CHART///////////////////////////
	
	// chart data
	static int 					groupCount	= 0; // 分组的数量
	static String[] 			groupNames 	= null; // 分组的内置名称
	static String[]				groupLabels	= null; // 分组的显示名称
	static int[]				groupWeights= null; // 分组显示区域的权值
	static boolean				dirty		= true; // record is updated
	
	static NamedMemoryBlock board = null; // 排行榜数据
	
	static String title = null;
	static String subtitle = null;
	
	public static void initChart( Sprite chart,
			int boardSize,
			final String[] groupNames, // 分组列表
			final String[] groupLabels, // 分组标签的显示文字列表
			final int[] groupWeights, // 分组显示权值
			final String title, final String subtitle )
	{
		// chartPainter stays null until setup has run.
		chart.handler = chartPainter;
		chart.setText( "" );
		chart.cursor = 0;
		chart.bgColor = 0;
		
		// 各分组的标题名称; 各分组的显示比例权值
		// 并设置初始
		ScoreBoard.groupCount 	= groupNames.length;
		ScoreBoard.groupNames 	= new String[ groupCount ];
		ScoreBoard.groupLabels = new String[ groupCount ];
		ScoreBoard.groupWeights = new int[ groupCount ];
		ScoreBoard.title = title;
		ScoreBoard.subtitle = subtitle;

		int weight = 0;
		for ( int i = 0; i < groupCount; i ++ )
		{
			// 设置分组名称
			ScoreBoard.groupNames[ i ] 	= new String( groupNames[ i ] );
			
			// 设置分组标签
			ScoreBoard.groupLabels[ i ] 	= new String( groupLabels[ i ] );
			
			// 设置权值
			if ( groupWeights != null )
			{
				ScoreBoard.groupWeights[ i ] = groupWeights[ i ];
				weight += groupWeights[ i ]; 
			}
		}
		
		// 根据标签权值设置排行显示区域; 若无设置则每个显示
		// 相同的大小
		final int availW = chart.width;
		
		if ( weight != 0 )
		{
			for ( int i = 0; i < groupCount; i ++ )
			{
				// Scales each weight to pixels; width 240 with weights 1, 2, 1 gives 60, 120, 60,
				// and integer division can lose pixels (width 100 with 1, 1, 1 gives 33 each).
				ScoreBoard.groupWeights[ i ] = availW * 
					ScoreBoard.groupWeights[ i ] / weight;
			}
		}
		else
		{
			// Used when no weights are given or they sum to zero.
			final int equalWidth = availW / groupCount;			
			for ( int i = 0; i < groupCount; i ++ )
			{
				ScoreBoard.groupWeights[ i ] = equalWidth;
			}
		}
		
		// 计算调整后的动画显示宽度
		int	totalWidth = 0;
		// Adds up the rounded widths, so the chart can come out narrower than before, such as 99
		// instead of 100.
		for ( int i = 0; i < ScoreBoard.groupCount; i ++ )
			totalWidth += ScoreBoard.groupWeights[ i ];
		
		// 更新动画尺寸; 高度取 keepCount 的整数倍
		chart.setSize( 
				totalWidth, // 预期的动画宽度 
				chart.height / 
					keepCount * 
					keepCount ); // 预期的动画高度
	}
	
	static void clearBoard()
	{
		// Each entry is released before the block is cleared; board must already be set.
		final int total = board.count;
		for ( int i = 0; i < total; i ++ )
			((LocalizedText) board.elementAt( i )).release();
		board.clear();
	}
	
	
	///////// package-visible accessors
	static String getStoreName2(){ return getStoreName(); }
	/**
	 * Package access to readRecords that never deletes what it reads.
	 */
	static void loadRecords2( RecordStore store, String group, NamedMemoryBlock scores )
		{ readRecords( store, group, scores, false ); }
	static void sortScores2( NamedMemoryBlock scores )
		{ sortEntries( scores ); }
	static int getKeepCount(){ return keepCount; }
	static LocalizedText getField2( final LocalizedText record, final String type )
	{ return getField( record, type ); }
}
