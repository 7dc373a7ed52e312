-- 库存系统参数表（供应链库）
CREATE TABLE IF NOT EXISTS t_im_invdbparam (fkey VARCHAR(100) NOT NULL, fvalue VARCHAR(255));
