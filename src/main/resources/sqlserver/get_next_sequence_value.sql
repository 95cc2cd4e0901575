-- The procedure that DatabaseOperationsSQLServer.save calls as {? = call get_next_sequence_value 'name'}:
-- it returns the next value of the named sequence. Each table needs a sequence of its own.
CREATE PROCEDURE get_next_sequence_value @sequence_name nvarchar(776)
AS
BEGIN
	DECLARE @value sql_variant;
	EXEC sp_sequence_get_range @sequence_name = @sequence_name, @range_size = 1, @range_first_value = @value OUTPUT;
	RETURN CAST(@value AS int);
END
