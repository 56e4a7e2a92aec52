package repository

/**
 * The one entry to the gem store: GemsRepository.getInstance().
 */
object GemsRepository {
    private val dataSource: GemsDataSource by lazy { GemsDataSource() }

    @JvmStatic
    fun getInstance(): GemsDataSource = dataSource
}
